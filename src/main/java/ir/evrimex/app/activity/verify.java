/*
 * Activity where the user enters a verification code; tapping the toolbar's navigation icon hashes
 * the code with Sha512 and posts it, with the stored ID, to the verify endpoint on a worker
 * thread. When the response status is "2", it saves the returned profile fields into
 * StartActivity's defaults on the main thread. It then posts the IMEI, username and device name to
 * the certificate endpoint and, depending on that status, stores a certificate string and opens
 * profile_info. A failed request or a missing connection shows a snackbar whose retry action calls
 * connectWeb again. Data passes between the UI thread and the worker through the activity's
 * fields.
 */
package ir.evrimex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.Devices;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class verify extends AppCompatActivity {

    Toolbar mToolbar;
    RelativeLayout VrelLayout;
    Snackbar snackbar;
    EditText verifyCode;
    /**
     * The worker thread reads idBuffer, username and device, so connectWeb needs onCreate to have
     * filled them first; vcode and hashedCode are overwritten on every attempt.
     */
    String vcode, result, id, idBuffer, hashedCode = null, device, IMEI, username;
    int resultCertif;
    /**
     * Slots 0 and 2 hold the runnables that connectWeb posts to handler for work that must run on
     * the main thread.
     */
    final Runnable run[] = new Runnable[3];
    /**
     * The Handler is created while the activity is constructed on the main thread, so runnables
     * posted to it from the worker thread run on the main thread.
     */
    final Handler handler = new Handler();
    JSONObject jObjCode = null, jObjCertificate = null;
    String urlVerify = "https://service.example/webservice/register/verify";
    String urlCertificate = "https://service.example/webservice/certificate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayoutDirection exists only from API 17, so older devices keep their default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        /////  LAYOUT  ///////
        setContentView(R.layout.verify);
        verifyCode = findViewById(R.id.verifycode);

        //////////
        Bundle extras = getIntent().getExtras();
        // When the extra is present it is saved under "ID" before idBuffer is read below. Without
        // extras, idBuffer gets whatever ID an earlier launch stored.
        if (extras != null) {
            id = extras.getString("id");
            StartActivity.setDefaults("ID", id, verify.this);
            Log.e("ID", id);
        }
        //////  ToolBar  ///////
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_done);
        mToolbar.setTitle("");
        VrelLayout = findViewById(R.id.rel);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        StartActivity.setDefaults("startpage", "v", this);
        idBuffer = StartActivity.getDefaults("ID", this);
        username = StartActivity.getDefaults("username", this);

        device = Devices.getDeviceName();
        StartActivity.setDefaults("device", device, verify.this);
        /////////  Toolbar navigation submits the code  ///////////
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                connectWeb();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The back item opens MainActivity and finishes both the tracked MainActivity instance, if
        // any, and this screen. An exception while finishing the old instance is ignored.
        if (id == R.id.back) {
            Intent MainInt = new Intent(this, MainActivity.class);
            startActivity(MainInt);
            if (MainActivity.instance != null) {
                try {
                    MainActivity.instance.finish();
                } catch (Exception e) {
                }
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    Sends the entered verification code to the server and,
    on success, stores the profile and requests a certificate
*/
    public void connectWeb() {
        // Without a connection the code goes straight to the else branch, which starts no thread
        // and only offers a retry.
        if (hasConnection.isConnected(this)) {
            vcode = verifyCode.getText().toString();
            // An empty code is rejected before a thread is started or a request is sent.
            if (vcode.isEmpty()) {
                snackbar.make(VrelLayout, "لطفا رمز را وارد کنید", Snackbar.LENGTH_LONG).show();
            } else {
                snackbar.make(VrelLayout, R.string.wait, Snackbar.LENGTH_INDEFINITE).show();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // If hashing throws, hashedCode keeps its previous value (null on the
                            // first attempt) and the request is still sent.
                            hashedCode = Sha512.encryptPassword(vcode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The request body is built in httpPostJson.json before the post; the
                            // certificate request below adds its own keys to the same object.
                            httpPostJson.json.put("id", idBuffer);
                            httpPostJson.json.put("password", hashedCode);
                            jObjCode = httpPostJson.httpPostJson(urlVerify);

                            // A response without "status" throws JSONException, which is handled
                            // by the same retry snackbar as a network error.
                            result = jObjCode.getString("status");
                            Log.e("status", result);
                            Log.e("result", String.valueOf(jObjCode));
                            // The status is compared as a string: only "2" proceeds, and any other
                            // value shows the wrong-code snackbar.
                            if (result.equals("2")) {
                                // All profile writes share one try block, so a missing key stops
                                // the writes that follow it, while earlier fields stay saved.
                                run[0] = new Runnable() {
                                    public void run() {
                                        try {
                                            StartActivity.setDefaults("name", jObjCode.getString("name"), verify.this);
                                            StartActivity.setDefaults("family", jObjCode.getString("family"), verify.this);

                                            StartActivity.setDefaults("sex", jObjCode.getString("sex"), verify.this);

                                            StartActivity.setDefaults("date_of_brith", jObjCode.getString("date_of_brith"), verify.this);

                                            StartActivity.setDefaults("mail", jObjCode.getString("mail"), verify.this);
                                            ///

                                            if (jObjCode.getString("referent").isEmpty())
                                                StartActivity.setDefaults("referent", null, verify.this);
                                            else
                                                StartActivity.setDefaults("referent", jObjCode.getString("referent"), verify.this);
                                            // As with referent above, an empty city or job is
                                            // stored as null rather than as an empty string.
                                            if (jObjCode.getString("city").isEmpty())
                                                StartActivity.setDefaults("city", null, verify.this);
                                            else
                                                StartActivity.setDefaults("city", jObjCode.getString("city"), verify.this);
                                            if (jObjCode.getString("job").isEmpty())
                                                StartActivity.setDefaults("job", null, verify.this);
                                            else
                                                StartActivity.setDefaults("job", jObjCode.getString("job"), verify.this);
                                            ///
                                            StartActivity.setDefaults("save_pic", jObjCode.getString("pic"), verify.this);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // post only queues the profile writes; the worker continues to the
                                // certificate request without waiting for them to run.
                                handler.post(run[0]);
                                Intent goprofile = new Intent(verify.this, profile_info.class);
                                ///// IMEI
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                // getDeviceId can return null or throw, for example without the
                                // phone-state permission. Both cases fall back to the same fixed
                                // placeholder.
                                try {
                                    IMEI = tm.getDeviceId();
                                    if (IMEI == null)
                                        IMEI = "000000";
                                } catch (Exception e) {
                                    IMEI = "000000";
                                }
                                httpPostJson.json.put("number", IMEI);
                                httpPostJson.json.put("username", username);
                                httpPostJson.json.put("hardware", device);
                                jObjCertificate = httpPostJson.httpPostJson(urlCertificate);
                                resultCertif = jObjCertificate.getInt("status");
                                // Only a status other than 1 stores the certificate and leaves
                                // this screen. With status 1 the user stays here and the
                                // indefinite wait snackbar is not replaced.
                                if (resultCertif != 1) {
                                    // The certificate is a plain concatenation: IMEI "000000",
                                    // username "user1" and hash H give "000000user1H".
                                    StartActivity.setDefaults("certificate", IMEI + username + hashedCode, verify.this);
                                    startActivity(goprofile);
                                    if (MainActivity.instance != null)
                                        try {
                                            MainActivity.instance.finish();
                                        } catch (Exception e) {
                                        }
                                    finish();
                                }

                            } else {
                                run[2] = new Runnable() {
                                    public void run() {
                                        snackbar.make(VrelLayout, "رمز را اشتباه وارد کردید", Snackbar.LENGTH_LONG).show();
                                    }
                                };
                                handler.post(run[2]);

                            }

                        } catch (JSONException e1) {
                            // On a JSON failure the snackbar offers a retry, and the toolbar
                            // navigation is rebound to connectWeb so either one resubmits.
                            snackbar = Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.RED)
                                    .setAction(R.string.again, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            connectWeb();
                                        }
                                    });
                            snackbar.show();
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    connectWeb();
                                }
                            });
                        } catch (IOException e) {
                            // An IO failure gets the same retry snackbar and toolbar rebinding as
                            // the JSON failure above.
                            snackbar = Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.RED)
                                    .setAction(R.string.again, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            connectWeb();
                                        }
                                    });
                            snackbar.show();
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    connectWeb();
                                }
                            });
                        }

                    }

                };
                thread.start();
            }

        } else {
            // Same retry handling as a failed request, but reached without starting a thread, so
            // the user can retry once the connection returns.
            snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            connectWeb();
                        }
                    });
            snackbar.show();
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    connectWeb();
                }
            });
        }
    }
}
