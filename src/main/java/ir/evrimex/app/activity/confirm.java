/*
 * Completes a phone-based password reset and then logs the user in to the chat server. check
 * requires a non-empty confirmation code before connect runs. connect, on a worker thread, posts
 * the code, the new password and the phone saved in StartActivity's defaults to the reset URL. An
 * error reply gathers the server message plus any per-field error arrays into one Snackbar. A
 * success reply saves the password and posts phone and password to the chat login endpoint. A
 * login status of 1 saves the token, marks the start page and opens mainHome, while a JSON failure
 * sends the user to login.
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
import ir.evrimex.app.function.httpPost2;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class confirm extends AppCompatActivity {
    RelativeLayout VrelLayout;
    EditText username, password, confirmcode, email;
    /**
     * Read once in onCreate from the saved defaults; it identifies the account both for the reset
     * and as the login email.
     */
    String phone;
    Snackbar snackbar;
    String url = "http://api.appservice.example/v1/users/password/reset/phone";
    Button register;
    ProgressDialog progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        progressBar = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until the worker thread dismisses it.
        progressBar.setCancelable(false);
        VrelLayout = findViewById(R.id.rel);
        confirmcode = findViewById(R.id.code);
        password = findViewById(R.id.password);
        register = findViewById(R.id.send);
        phone = StartActivity.getDefaults("phone", confirm.this);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

    }
    public void check() {

        // Only the confirmation code is checked here; the other fields go to the server as typed.
        if (TextUtils.isEmpty(confirmcode.getText().toString())) {
            confirmcode.setError("پر کردن این فیلد الزامی است");
        } else {
            connect();
        }
    }
    public void connect() {
        if (hasConnection.isConnected(confirm.this)) {
            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The parameters are appended to httpPost's shared static nameValuePairs list
                    // before getJSONFromUrl is called with url.
                    httpPost.nameValuePairs.add(new BasicNameValuePair("confirmcode", confirmcode.getText().toString()));
                    httpPost.nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
                    httpPost.nameValuePairs.add(new BasicNameValuePair("phone", phone));
                    JSONObject jObjReply = httpPost.getJSONFromUrl(url);
                    Log.e("json", String.valueOf(jObjReply));
                    try {

                        // The status value is compared as an object to "error"; any other value
                        // takes the success branch.
                        if (jObjReply.get("status").equals("error")) {
                            progressBar.dismiss();
                            String error = jObjReply.getString("message");
                            // Each field's error array is read in its own try, so a missing key
                            // skips only that field; when errors holds only phone, the text is the
                            // message followed by one line with that array's JSON text.
                            try {
                                JSONArray name = jObjReply.getJSONObject("errors").getJSONArray("confirmcode");
                                error += "\n" + name;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray name = jObjReply.getJSONObject("errors").getJSONArray("phone");
                                error += "\n" + name;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray name = jObjReply.getJSONObject("errors").getJSONArray("password");
                                error += "\n" + name;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Snackbar.make(VrelLayout, error, Snackbar.LENGTH_LONG).show();
                        } else {

                            // Local to this branch; it shadows the reset url field.
                            String url = "http://chat.appservice.example:8000/users/login";
                            StartActivity.setDefaults("password", password.getText().toString(), confirm.this);
                            // The chat login takes the phone number in its email field, together
                            // with the new password and the local strategy.
                            httpPost2.nameValuePairs.add(new BasicNameValuePair("email", (StartActivity.getDefaults("phone", confirm.this))));
                            httpPost2.nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
                            httpPost2.nameValuePairs.add(new BasicNameValuePair("strategy", "local"));
                            jObjReply = httpPost2.getJSONFromUrl(url);
                            Log.e("jObjReply", String.valueOf(jObjReply));
                            // getInt throws if status is absent, which goes to the catch and opens
                            // login.
                            int r = jObjReply.getInt("status");
                            progressBar.dismiss();
                            Snackbar.make(VrelLayout, jObjReply.getString("message"), Snackbar.LENGTH_LONG).show();
                            // Only status 1 stores the token and moves on; any other status just
                            // shows the server message and leaves the user on this screen.
                            if (r == 1) {
                                StartActivity.setDefaults("token", jObjReply.getString("token"), confirm.this);
                                StartActivity.setDefaults("startpage", "h", confirm.this);
                                Intent HomeInt = new Intent(confirm.this, mainHome.class);
                                // CLEAR_TOP drops the activities above an existing mainHome
                                // instance in the stack, and finish removes this screen as well.
                                HomeInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(HomeInt);
                                finish();
                            }
                        }
                    } catch (JSONException e) {
                        // Any JSONException that reaches here, such as a reply without status,
                        // ends the flow and returns to login.
                        Intent loginInt = new Intent(confirm.this, login.class);
                        loginInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginInt);
                        finish();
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
