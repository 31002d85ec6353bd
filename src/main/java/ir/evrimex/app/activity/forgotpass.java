/*
 * Starts a password reset by phone number. check rejects an empty field, and connect posts the
 * number to the forgot-password endpoint on a worker thread. The server's message is shown in a
 * Snackbar. When its boolean status is true, the number is saved under the "phone" default and the
 * confirm screen replaces this one. A JSON error is reported with the notuserfound text, and
 * without a connection a retry action calls connect again.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPost;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class forgotpass extends AppCompatActivity {
    ProgressDialog progressBar;
    /**
     * Holds the phone number; it is the only input read and is sent under the key phone.
     */
    EditText username;
    EditText password;
    Button login;
    Button confirm;
    Button register;
    Snackbar snackbar;

    String url = "https://api.example/v1/users/password/forgot/phone";
    RelativeLayout VrelLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        VrelLayout = findViewById(R.id.rel);
        username = findViewById(R.id.username);
        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                check();
            }
        });
    }

    public void check() {
        // An empty field gets an inline error, and no request is made.
        if (TextUtils.isEmpty(username.getText().toString())) {
            username.setError("پر کردن این فیلد الزامی است");
        } else connect();

    }
    public void connect() {
        if (hasConnection.isConnected(this)) {
            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Adds the number under the key phone to httpPost.nameValuePairs before
                        // the request is made.
                        httpPost.nameValuePairs.add(new BasicNameValuePair("phone", username.getText().toString()));
                        JSONObject jObjForgot = httpPost.getJSONFromUrl(url);
                        Log.e("jObjForgot",String.valueOf(jObjForgot));
                        // status is read as a boolean, so a missing or non-boolean value throws
                        // JSONException and ends in the notuserfound branch.
                        boolean r = jObjForgot.getBoolean("status");
                        progressBar.dismiss();
                        Snackbar.make(VrelLayout, jObjForgot.getString("message"), Snackbar.LENGTH_LONG).show();

                        // The phone default is written before confirm starts; finish then closes
                        // this screen so back does not return to it.
                        if(r) {
                            StartActivity.setDefaults("phone",username.getText().toString(),forgotpass.this);
                            Intent confirmInt = new Intent(forgotpass.this, confirm.class);
                            startActivity(confirmInt);
                            finish();
                        }
                    } catch (JSONException e) {
                        progressBar.dismiss();
                        Snackbar.make(VrelLayout, R.string.notuserfound, Snackbar.LENGTH_LONG).show();
                    }
                }
            };
            thread.start();
        } else {
            snackbar = Snackbar
                    .make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            connect();
                        }
                    });
            snackbar.show();
        }
    }
}
