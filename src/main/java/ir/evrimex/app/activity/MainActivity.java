/*
 * Collects a country dialing code and a phone number, sends them to a registration web service and
 * opens the verify screen with the id it returns. Creation starts a background fetch of the
 * country list, which fills three parallel arrays and then posts run[0] to the main-thread
 * handler. That runnable wires the dial-code watcher, the country button and the toolbar's submit
 * action. The chosen country lives in the country field: the watcher sets it from the typed code,
 * onRestart sets it from the value the country list saved, and submit refuses to send while it is
 * null. A network or parse failure, or no connection, rewires the toolbar and the country button
 * to retry connectWebserver and shows a snackbar offering the same retry.
 */
package ir.evrimex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static reference to the live activity, set in onCreate and cleared in finish, so other code
     * can reach it while the screen is open.
     */
    public static MainActivity instance = null;
    EditText phoneNum, digitDial;
    String digi;
    Button countrys;
    String country;
    Toolbar mToolbar;
    RelativeLayout relLayout;
    Snackbar snackbar;
    /**
     * Message shown on submit when country is null; the dial-code watcher switches it between the
     * empty-code prompt and the unknown-code prompt.
     */
    String tosttxt="کد کشور را وارد کنید";
    /**
     * Selection shown when the country UI is set up; onRestart overwrites both values from saved
     * defaults.
     */
    String selectedcountry="iran(98)",selectedcountrydigit="98";
    int j =0 ;
    /**
     * Parallel arrays filled from the country response: index i of name, digit and nameANDdigit
     * all describe the same entry, e.g. name iran and digit 98 give iran (98).
     */
    String[] name;
    String[] digit;
    String[] nameANDdigit;
    /**
     * Cleared by the watcher when the typed code matches an entry; if it is still true after the
     * search, nothing matched.
     */
    boolean check = true;
    String IMEI=null;
    String id;
    /**
     * Set when the country list is opened, so onRestart applies the saved selection only after
     * returning from that screen.
     */
    Boolean gocountryList=false;
    JSONArray jArrayCountry =null;
    JSONObject jObjCounry;
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces left-to-right layout on API 17 and later, where setLayoutDirection exists, so the
        // form keeps its order under a right-to-left locale.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        instance = this;
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            // permitAll lifts the thread policy's checks, so disk or network work on the main
            // thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

         phoneNum = findViewById(R.id.phoneNum);
         digitDial = findViewById(R.id.digitDial);
        countrys=findViewById(R.id.countrys);
        relLayout = findViewById(R.id.rel);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_done);
        mToolbar.setTitle("");
             // Starts with iran as the chosen country so submit can pass the country check before
             // any code is typed; the label matches the default selectedcountry.
             country="iran";
        countrys.setText("iran"+"("+"98"+")");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
         // Called last, after every view is bound, because its callbacks and error paths all use
         // those views.
         connectWebserver();
    }

     /**
      * Loads the country list and, on success, installs the form's listeners. Every failure path
      * retries by calling this method, so it can run many times, and each successful run installs
      * the listeners again.
      */
     public void connectWebserver(){
        if(hasConnection.isConnected(MainActivity.this)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                      // make is a static method, so calling it through the snackbar field works
                      // even before the field is assigned; the result is shown but not stored.
                      snackbar.make(relLayout, R.string.wait, Snackbar.LENGTH_LONG).show();
                     // Blocks this worker thread until the response arrives; the entries are read
                     // from the webservice array, and a missing key throws JSONException.
                     jObjCounry = httpPostJson.httpPostJson(path);
                     jArrayCountry= jObjCounry.getJSONArray("webservice");
                    name= new String[jArrayCountry.length()];
                    nameANDdigit= new String[jArrayCountry.length()];
                    digit= new String[jArrayCountry.length()];

                    // Builds each label from one entry, e.g. name iran and digit_dialing 98 give
                    // iran (98); an entry without either key throws JSONException and takes the
                    // error path.
                    for ( int i = 0; i < jArrayCountry.length(); i++) {
                        JSONObject oneObject = jArrayCountry.getJSONObject(i);
                         name[i]=oneObject.getString("name");
                        digit[i]=oneObject.getString("digit_dialing");
                        nameANDdigit[i]= name[i]+" ("+digit[i]+")";
                    }
                    // The UI setup is posted to handler because views may only be changed on the
                    // main thread.
                    run[0]= new Runnable() {
                              @Override
                        public void run() {

                             if(selectedcountry == null){
                                 countrys.setText("کشور مورد نظر را انتخاب کنید...");
                             }else{
                                 countrys.setText(selectedcountry);
                                 // This text is set before the watcher is attached, so it does not
                                 // change country.
                                 digitDial.setText(selectedcountrydigit.toString());
                             }
                             digitDial.addTextChangedListener(new TextWatcher() {
                                 @Override
                                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                 }

                                 @Override
                                 public void onTextChanged(CharSequence s, int start, int before, int count) {

                                     // Each change re-derives country from the whole typed code;
                                     // check is reset so a match found for the previous text does
                                     // not carry over.
                                     check=true;
                                     digi=digitDial.getText().toString();
                                     if(digi.isEmpty() ){
                                         countrys.setText("کشور مورد نظر را انتخاب کنید...");
                                         tosttxt ="کد کشور را وارد کنید";
                                         country=null;
                                         }else{
                                         // Exact string match over every entry with no break, so
                                         // when two entries share a code the last one wins; typing
                                         // 9 then 98 leaves country null at 9 unless some entry
                                         // has code 9.
                                         for (int j = 0; j < digit.length; j++) {
                                         if(digi.equals(digit[j])) {
                                             countrys.setText(nameANDdigit[j]);
                                                 check=false;
                                                 country=name[j];
                                         }
                                        }
                                         // No entry matched, so the label and the submit message
                                         // both report an invalid code and country is cleared.
                                         if(check ){
                                             countrys.setText("کشور نامعتبر است");
                                             tosttxt ="کد کشور را صحیح وارد کنید";
                                             country=null;
                                         }
                                         }
                                 }

                                 @Override
                                 public void afterTextChanged(Editable s) {
                                 }
                             });

                             countrys.setOnClickListener(new View.OnClickListener() {
                                 public void onClick(View arg0) {
                                     gocountryList=true;
                                     Intent selectCountryInt = new Intent(MainActivity.this, counrtyList.class);
                                     // Passes the index-aligned labels and codes to the list
                                     // screen; the selection comes back through saved defaults
                                     // that onRestart reads.
                                     selectCountryInt.putExtra("nameANDdigit",nameANDdigit);
                                     selectCountryInt.putExtra("digit",digit);
                                     startActivity(selectCountryInt);
                                 }
                             });

                                 // The device id is read once, when the list loads; if the call
                                 // returns null or throws, for example without the phone-state
                                 // permission, a fixed fallback string is sent instead.
                                 TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                                 try{
                                     IMEI = tm.getDeviceId();
                                     if(IMEI==null){
                                         IMEI="000000";}
                                 }
                                 catch (Exception e) {
                                    IMEI="000000"; }
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View arg0) {
                                     // The typed number is saved as username before validation, so
                                     // it is stored even when submit is refused.
                                     StartActivity.setDefaults("username", phoneNum.getText().toString(), MainActivity.this);
                                     // Validation runs in order: country first, with tosttxt
                                     // explaining why it is null, then a non-empty phone number.
                                     if (country == null) {
                                         snackbar.make(relLayout,tosttxt, Snackbar.LENGTH_LONG).show();
                                     }else {
                                         if (phoneNum.getText().toString().isEmpty()) {
                                             snackbar.make(relLayout,"شماره تلفن را وارد کنید", Snackbar.LENGTH_LONG).show();
                                         } else {
                                             // The indefinite wait bar stays until the error
                                             // snackbar replaces it or the screen changes.
                                             snackbar.make(relLayout,R.string.wait, Snackbar.LENGTH_INDEFINITE).show();
                                             Thread thread = new Thread() {
                                                 @Override
                                                 public void run() {
                                                     JSONObject result=new JSONObject();
                                                     try {
                                                         // Request fields are written into the static json
                                                         // object held by httpPostJson before the call;
                                                         // putting a key again replaces its earlier value.
                                                         httpPostJson.json.put("mobile", phoneNum.getText().toString());
                                                         httpPostJson.json.put("country", country);
                                                         httpPostJson.json.put("IMEI", IMEI);
                                                         // The response must hold a result object with an id;
                                                         // otherwise JSONException leads to the error
                                                         // snackbar.
                                                         result = httpPostJson.httpPostJson(urlMobile).getJSONObject("result");
                                                         id = result.getString("id");
                                                         Log.e("id",id);
                                                         // verify is started straight from the worker thread,
                                                         // carrying the id the server returned.
                                                         Intent verifyInt = new Intent(MainActivity.this, verify.class);
                                                         verifyInt.putExtra("id", id);
                                                         startActivity(verifyInt);
                                                     }
                                                     catch(JSONException js) {
                                                         // The failure UI is posted to the main thread; its
                                                         // retry calls connectWebserver, which reloads the
                                                         // country list rather than resending the number.
                                                         handler.post(new Runnable(){
                                                                               public void run(){
                                                                                   snackbar = Snackbar.make(relLayout, R.string.error, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).setAction(R.string.again, new View.OnClickListener() {

                                                                                       @Override
                                                                                       public void onClick(View view) {
                                                                                           connectWebserver();
                                                                                       }
                                                                                   });
                                                                                   snackbar.show();
                                                                               }
                                                        });
                                                         }
                                                     catch(IOException io) {
                                                         // A network failure on submit is handled the same
                                                         // way as a bad response.
                                                         handler.post(new Runnable(){
                                                             public void run(){
                                                                 snackbar = Snackbar.make(relLayout, R.string.error, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).setAction(R.string.again, new View.OnClickListener() {

                                                                     @Override
                                                                     public void onClick(View view) {
                                                                         connectWebserver();
                                                                     }
                                                                 });
                                                                 snackbar.show();
                                                             }
                                                         });
                                                  }
                                                 }
                                             };
                                             thread.start();
                                     }
                                     }
                                 }
                             });
                }
                    };
                    // The UI setup is posted only after all three arrays are filled, so the
                    // watcher and the list button never see partly filled arrays.
                    handler.post(run[0]);
                  } catch (IOException i) {
                    // After a load failure the toolbar and the country button both act as retry
                    // buttons, replacing earlier listeners until a later load succeeds and run[0]
                    // installs the real ones.
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectWebserver();
                        }
                    });
                    countrys.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectWebserver();
                        }
                    });
                    handler.post(new Runnable() {
                    public void run() {
                            snackbar = Snackbar.make(relLayout, R.string.error, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).setAction(R.string.again, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                connectWebserver();
                            }
                        });
                        snackbar.show();
                        }
                    });
                    i.printStackTrace();
                }
                catch(JSONException j) {
                    // A malformed country response gets the same retry wiring as a network
                    // failure.
                    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectWebserver();
                        }
                    });
                    countrys.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectWebserver();
                        }
                    });
                    handler.post(new Runnable(){
                        public void run(){
                            snackbar = Snackbar.make(relLayout, R.string.error, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).setAction(R.string.again, new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    connectWebserver();
                                }
                            });
                            snackbar.show();
                        }
                    });
                }
            }
        };
        thread.start();
    }else{
            // Without a connection no thread starts; the retry wiring runs here on the calling
            // thread and the disconnect message is shown directly.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectWebserver();
                }
            });
            countrys.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectWebserver();
                }
            });
            snackbar = Snackbar.make(relLayout, R.string.disconnect, Snackbar.LENGTH_LONG).setActionTextColor(Color.RED).setAction(R.string.again, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    connectWebserver();
                }
            });
        snackbar.show();
       }
         }

    /**
     * Created while the activity is built on the main thread, so every runnable posted to it runs
     * there.
     */
    final Handler handler = new Handler();
    /**
     * Holds the UI-setup runnable that connectWebserver builds inside its thread; run[0] is the
     * one posted.
     */
    final Runnable[] run = new Runnable[3];
    /**
     * Both endpoints are field initializers, so they are set before onCreate calls
     * connectWebserver.
     */
    String urlMobile="https://api.example/webservice/register/mobile";
    String path="https://api.example/webservice/register/country";

    /**
     * Clears the static instance so it no longer points at a finished activity.
     */
    public void finish() {
        super.finish();
           instance=null;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Runs whenever the activity returns to the front, including after the country list closes.
     */
    protected void onRestart() {
        super.onRestart();

         selectedcountry =StartActivity.getDefaults("selectedCountry", this);
         selectedcountrydigit =StartActivity.getDefaults("selectedCountrydigit", this);

        // Applies the saved choice once per trip to the list; country first takes the saved
        // selection text.
        if(gocountryList){
            gocountryList=false;
            country=selectedcountry;
            if(selectedcountry == null){
                countrys.setText("کشور مورد نظر را انتخاب کنید...");
            }else{
                countrys.setText(selectedcountry);
                // Once the watcher is attached, this setText fires it, and it re-derives country
                // and the button label from the code, overriding the two assignments above.
                digitDial.setText(selectedcountrydigit.toString());
            }
        }
    }
}
