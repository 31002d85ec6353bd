/*
 * Login screen: the login button checks that phone and password are filled, then, when a network
 * is up, posts them from a background thread as form fields through httpPost2's shared static
 * list. The reply's message is shown whatever its status. Status 1 stores the token, sets
 * startpage to "h" and opens mainHome in place of this screen. The other buttons open MainActivity
 * and forgotpass, and an offline attempt offers a retry that runs connect again.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPost2;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class login extends AppCompatActivity {
    RelativeLayout VrelLayout;
    EditText phone, password;
    ProgressDialog progressBar;
    String url = "http://chat.appservice.example:8000/users/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressBar = new ProgressDialog(this);
        // Not cancellable, so the dialog stays up until the request thread dismisses it.
        progressBar.setCancelable(false);
        VrelLayout = findViewById(R.id.rel);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, MainActivity.class));
            }
        });
        findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, forgotpass.class));
            }
        });
    }

    public void check() {
        // Fields are checked in order and only one error is set per tap. TextUtils.isEmpty tests
        // the length, so a field of spaces passes.
        if (TextUtils.isEmpty(phone.getText().toString())) {
            phone.setError("پر کردن این فیلد الزامی است");
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            password.setError("پر کردن این فیلد الزامی است");
        } else {
            connect();
        }
    }

    public void connect() {
        if (hasConnection.isConnected(this)) {
            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The phone field's text goes under the key "email". getJSONFromUrl sends the
                    // list and clears it in its finally block, so these three pairs do not pile up
                    // across attempts.
                    httpPost2.nameValuePairs.add(new BasicNameValuePair("email", phone.getText().toString()));
                    httpPost2.nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
                    httpPost2.nameValuePairs.add(new BasicNameValuePair("strategy", "local"));
                    // On any failure getJSONFromUrl returns an empty JSONObject, so
                    // getInt("status") below throws JSONException and the error Snackbar is shown
                    // instead.
                    JSONObject jObjlogin = httpPost2.getJSONFromUrl(url);
                    progressBar.dismiss();
                    try {
                        int r = jObjlogin.getInt("status");
                        Snackbar.make(VrelLayout, jObjlogin.getString("message"), Snackbar.LENGTH_LONG).show();
                        // Any status other than 1, such as 0, leaves the user on this screen with
                        // the server's message shown.
                        if (r == 1) {
                            StartActivity.setDefaults("token", jObjlogin.getString("token"), login.this);
                            StartActivity.setDefaults("startpage", "h", login.this);
                            Intent HomeInt = new Intent(login.this, mainHome.class);
                            // Together with finish() below, this removes login from the back
                            // stack, so Back from mainHome does not return to it.
                            HomeInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(HomeInt);
                            finish();
                        }
                    } catch (JSONException e) {
                        Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                    }
                }
            };
            thread.start();
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            connect();
                        }
                    })
                    .show();
        }
    }
}
