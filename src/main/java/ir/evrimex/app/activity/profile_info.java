/*
 * Shows and edits the user's profile. Fields are filled from values read through
 * StartActivity.getDefaults. When online, two background threads fetch the referent and city lists
 * to turn stored ids into display names, posting the text through a Handler made on the UI thread.
 * The referent, city and job buttons open list activities, and the toolbar icon calls connect,
 * which checks the form, fills the shared httpPostJson.json object, posts to the edit endpoint
 * and, on a good status, stores the values and moves to mainHome. onRestart reapplies stored
 * "selected..." values, and onDestroy and onBackPressed clear them.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.date.DatePickerDialog;
import ir.evrimex.app.date.tool.JDF;
import ir.evrimex.app.function.CircularImageView;
import ir.evrimex.app.function.ImageLoader;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.StatusHandler;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class profile_info extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{
    Toolbar toolbar;
    Snackbar snackbar;
    ImageView edit;
    TextView title;
    /**
     * Becomes true once connectRef opens the referent list.
     */
    Boolean gorefList = false;
    EditText profileName;
    EditText profileFamily;
    EditText profileEmail;
    CircularImageView profileImg;
    Button profileReferent;
    Button profilecity;
    Button jobs;
    Button birthday;
    RadioButton sexf;
    RadioButton sexm;
    RelativeLayout VrelLayout;
    ProgressDialog progressBar;
    /**
     * Endpoint that connect posts the edited profile to; the two URLs below return the referent
     * and city lists whose "webservice" array the lookup threads in onCreate read.
     */
    String urlEdit = "https://api.example/webservice/profile/edit";
    JSONObject jObjref;
    JSONObject jObjEdit;
    JSONObject jObjCity;
    /**
     * Filled by the referent lookup thread; refname and refID are parallel arrays built from it,
     * so index i in one matches index i in the other.
     */
    JSONArray jArrayref=null;
    JSONArray jArrayCity=null;
    String urlRef = "http://api.example/webservice/register/referent";
    String urlCity = "http://api.example/webservice/register/city";
    String sha512certif;
    /**
     * refer, city and job start as the values stored under "referent", "city" and "job". The
     * lookup threads replace refer and city with display names when a matching id is found.
     * onRestart falls back to these when no selected value is stored.
     */
    String refer = null;
    String city = null;
    String job = null;
    /**
     * Holds "1" for the male button and "0" for the female one; connect refreshes it from the
     * radio buttons, and it keeps the stored value, possibly null, when neither is checked.
     */
    String sex;
    String[] refname;
    String[] refID;
    String[] CityID;
    String[] Cityname;
    String picUrl;
    /**
     * Read from storage in onRestart; a non-empty one takes priority over refer, job or city when
     * setting the button text.
     */
    String selectedref;
    String selectedjob;
    String selectedCity;
    /**
     * Read from storage only at submit time in connect and sent as the referent and city ids.
     */
    String selectedrefID;
    String selectedCityID;
    /**
     * Birthday the picker opens on; starts at the current date from JDF and is replaced by
     * onDateSet.
     */
    date dateOne;
    /**
     * Builds the form from stored values, then picks one of two listener sets depending on whether
     * hasConnection reports a connection at this moment. The check is made once, so those
     * listeners stay even if connectivity changes, though connectCity, connectRef and connect
     * check it again before acting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayoutDirection exists only from API 17, hence the version guard; the decor view is
        // forced left-to-right so the layout isn't mirrored for right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.profile);
        // Created here on the UI thread, so runnables posted from the lookup threads run there;
        // run is a final array so the anonymous threads can store their Runnables in it.
        final Handler handler = new Handler();
        final Runnable[] run = new Runnable[3];
        toolbar=findViewById(R.id.toolbar);
        title=findViewById(R.id.title);
        toolbar.setTitle("");
        title.setText("حساب کاربری");
        edit=findViewById(R.id.edite);
        toolbar.setNavigationIcon(R.drawable.ic_done);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        profileName = findViewById(R.id.nameProf);
        profileFamily = findViewById(R.id.familyProf);
        profileEmail = findViewById(R.id.Email);
        profileReferent = findViewById(R.id.referent);
        profilecity = findViewById(R.id.city) ;
        profileImg = findViewById(R.id.profileImage);
        jobs = findViewById(R.id.jobProf);
        birthday = findViewById(R.id.birthday);
        // These placeholder texts matter: connect compares the referent and city button text with
        // exactly these strings to tell whether a choice was made, so changing one here means
        // changing it there as well.
        birthday.setText("تاریخ تولد");
        profileReferent.setText("مرجع تقلید");
        profilecity.setText("شهر");
        sexf = findViewById(R.id.sexf);
        sexm = findViewById(R.id.sexm);
        VrelLayout = findViewById(R.id.rel);
        String name =StartActivity.getDefaults("name",this);
        if (name!=null)
        profileName.setText(name);
        String family=StartActivity.getDefaults("family",this);
        if (family!=null)
        profileFamily.setText(family);
        String email=StartActivity.getDefaults("mail",this);
        if (email!=null)
        profileEmail.setText(email);
        job=StartActivity.getDefaults("job",this);
        if (job!=null){
            jobs.setText(job);}
        city=StartActivity.getDefaults("city",this);
        refer=StartActivity.getDefaults("referent",this);
        String date_of_brith=StartActivity.getDefaults("date_of_brith",this);
        if (date_of_brith!=null)
            birthday.setText(date_of_brith);
        // Only "1" and "0" are recognised; any other or missing value leaves both radio buttons
        // unchecked.
        sex=StartActivity.getDefaults("sex",this);
        if(sex!=null) {
            if (sex.equals("1")) {
                sexm.setChecked(true);
            } else if (sex.equals("0")) {
                sexf.setChecked(true);
            }
        }
        // If encryptPassword throws, the error is only printed and sha512certif stays null, which
        // connect then puts into the request as it is.
        String certificate=StartActivity.getDefaults("certificate",this);
        try {
            sha512certif = Sha512.encryptPassword(certificate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasConnection.isConnected(this)) {
            // resolve the stored referent id to its display name
            if (refer!=null)
            new Thread() {
                // Downloads the whole referent list and scans it for the entry whose id equals the
                // stored referent. On a match refer becomes the name, and the name is stored as
                // "selectedref" so onRestart shows it. The button text is set through the handler
                // because views must be changed on the UI thread.
                public void run() {

                    try{
                        jObjref = httpPostJson.httpPostJson(urlRef);
                        jArrayref = jObjref.getJSONArray("webservice");
                        refname = new String[jArrayref.length()];
                        refID = new String[jArrayref.length()];

                        for (int i = 0; i < jArrayref.length(); i++) {
                            JSONObject oneObject = jArrayref.getJSONObject(i);
                            refname[i] = oneObject.getString("name");
                            refID[i] = oneObject.getString("id");

                            if (refID[i].equals(refer)){
                            // Copies the loop index because the anonymous Runnable can only
                            // capture effectively final locals.
                            final int finalI = i;
                            refer=refname[i];
                            StartActivity.setDefaults("selectedref", refname[i],profile_info.this);
                            run[0] = new Runnable() {
                                @Override
                                public void run() {
                                    profileReferent.setText(refname[finalI]);
                                }
                            };
                            handler.post(run[0]);

                        }

                        }


                    } catch (IOException | JSONException e) {
                        // Any network or parse failure leaves the button on its placeholder and
                        // shows a generic error snackbar.
                        snackbar = Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }

                }
            }.start();
            // resolve the stored city id to its display name
            if (city!=null)
            new Thread() {
                // Same lookup against the city list: a stored id "12" matching an entry whose id
                // is "12" makes city that entry's name and stores it as "selectedCity".
                public void run() {
                    try {

                        jObjCity = httpPostJson.httpPostJson(urlCity);
                        jArrayCity = jObjCity.getJSONArray("webservice");
                        Cityname = new String[jArrayCity.length()];
                        CityID = new String[jArrayCity.length()];

                        for (int i = 0; i < jArrayCity.length(); i++) {
                            JSONObject oneObject = jArrayCity.getJSONObject(i);
                            Cityname[i] = oneObject.getString("name");
                            CityID[i] = oneObject.getString("id");
if (CityID[i].equals(city)){
    final int finalI = i;
    city=Cityname[i];
    StartActivity.setDefaults("selectedCity", Cityname[i], profile_info.this);
                            run[1] = new Runnable() {
                       @Override
                       public void run() {
                    profilecity.setText(Cityname[finalI]);
                              }
             };
             handler.post(run[1]);

}

                        }
                    } catch (IOException | JSONException e) {
                        snackbar = Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }.start();

            // The stored picture path is appended to the service base URL; with no stored path the
            // default person drawable is shown.
            String save_pic=StartActivity.getDefaults("save_pic",this);
            if (save_pic!=null) {
                picUrl = "http://api.example/webservice/" + save_pic;
                ImageLoader imageLoader = new ImageLoader(getApplicationContext(), 150);
                imageLoader.DisplayImage(picUrl, profileImg, R.drawable.personblack);
            }
            else profileImg.setImageResource(R.drawable.personblack);


            profileReferent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectRef();
                }
            });

            profilecity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectCity();
                }
            });

            jobs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectJob();
                }
            });

            // Opens profilepic with the current picture URL, which is null when no picture is
            // stored.
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent imageInt = new Intent(profile_info.this, profilepic.class);
                    imageInt.putExtra("picUrl",picUrl);
                    startActivity(imageInt);
                }
            });
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect();
                }
            });
        }
        else {

            // Offline, each action first shows a disconnect snackbar whose retry button calls the
            // same method the online listener would.
            jobs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.RED)
                            .setAction(R.string.again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    connectJob();
                                }
                            });
                    snackbar.show();

                }
            });

            profilecity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.RED)
                            .setAction(R.string.again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    connectCity();
                                }
                            });
                    snackbar.show();
                }
            });

            profileReferent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.RED)
                            .setAction(R.string.again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    connectRef();
                                }
                            });
                    snackbar.show();
                }
            });
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.RED)
                            .setAction(R.string.again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    connect();
                                }
                            });
                    snackbar.show();
                }
            });

            // The disconnect snackbar is also shown at once, with a retry that runs the full save
            // in connect. In this branch no picture is loaded and the edit icon gets no listener.
            snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                connect();
                        }
                    });
            snackbar.show();
        }

        // dateOne is the initial date the picker shows each time it opens.
        JDF jdf = new JDF();
        dateOne = new date (jdf.getIranianYear(), jdf.getIranianMonth(), jdf.getIranianDay());
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
//            	choose which date and give some default values and connect to the listener
                DatePickerDialog dp = DatePickerDialog.newInstance(profile_info.this, 1);
                dp.setInitialDate(dateOne.year, dateOne.month, dateOne.day);
                dp.show(getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Opens cityList only when connected; otherwise shows a snackbar whose retry calls connectCity
     * again, so the user can retry as often as needed.
     */
    void connectCity (){
        if (hasConnection.isConnected(this)) {
            Intent selectCITYInt = new Intent(this, cityList.class);
            startActivity(selectCITYInt);
        } else {
            snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectCity();
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * Same pattern as connectCity for refList, and also raises gorefList before the list opens.
     */
    void connectRef (){
        if (hasConnection.isConnected(this)) {
            gorefList  = true;
            Intent  selectrefInt = new Intent(this, refList.class);
            startActivity(selectrefInt);
        } else {
            snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectRef();
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * Opens jobList with no connectivity check, unlike connectCity and connectRef.
     */
    void connectJob (){
        Intent selectjobInt = new Intent(this, jobList.class);
        startActivity(selectjobInt);
    }

    /**
     * Checks run in the order name, family, referent, city, connection, and only the first failing
     * one is reported: with an empty family and no referent chosen, only the family message
     * appears. The sex value and the certificate are set before the checks, so they are already in
     * httpPostJson.json even when nothing is sent.
     */
    void connect (){
        if (sexf.isChecked())
            sex="0";
        else if (sexm.isChecked())
            sex="1";
        try {
            httpPostJson.json.put("certificate", sha512certif);

        } catch (JSONException e) {
            Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
        }
        String save_pic=StartActivity.getDefaults("save_pic",this);
        if (save_pic!=null)
        Log.e("save_pic",save_pic);

        if (profileName.getText().toString().isEmpty()){
            Snackbar.make(VrelLayout, "لطفا نام را وارد کنید", Snackbar.LENGTH_LONG).show();
        }
        else if (profileFamily.getText().toString().isEmpty()){
            Snackbar.make(VrelLayout, "لطفا نام خانوادگی را وارد کنید", Snackbar.LENGTH_LONG).show();
        }
        else if (profileReferent.getText().toString().equals("مرجع تقلید")){
            Snackbar.make(VrelLayout, "لطفا مرجع تقلید خود را انتخاب کنید", Snackbar.LENGTH_LONG).show();
        }
        else if (profilecity.getText().toString().equals("شهر")){
            Snackbar.make(VrelLayout, "لطفا شهر خود را انتخاب کنید", Snackbar.LENGTH_LONG).show();
        }
        else if (hasConnection.isConnected(this)) {
            // The ids come from storage because the buttons hold display names, not ids.
            selectedrefID=StartActivity.getDefaults("selectedrefID",this);
            selectedCityID=StartActivity.getDefaults("selectedCityID",this);


            // The dialog was made non-cancelable in onCreate, so it stays up until the thread
            // dismisses it on failure or success.
            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();
            final Thread thread = new Thread(){
                public void run() {
                    try {

                        // Name, family and job are URL-encoded as UTF-8 before being put, so "Ali
                        // Reza" becomes "Ali+Reza"; email, sex, birthday and the ids are put
                        // unchanged.
                        httpPostJson.json.put("name",URLEncoder.encode(profileName.getText().toString(), "utf-8"));
                        httpPostJson.json.put("family",URLEncoder.encode(profileFamily.getText().toString(), "utf-8"));
                        httpPostJson.json.put("job",URLEncoder.encode(jobs.getText().toString(), "utf-8"));
                        httpPostJson.json.put("email", profileEmail.getText().toString());
                        httpPostJson.json.put("sex", sex);
                        Log.e("sex",String.valueOf(sex));
                        httpPostJson.json.put("date_of_brith", birthday.getText().toString());
                        httpPostJson.json.put("referent", selectedrefID);
                        httpPostJson.json.put("city", selectedCityID);

                        // Called only after every field has been put into the shared json object.
                        jObjEdit = httpPostJson.httpPostJson(urlEdit);
                        // When StatusHandler.Status returns false, the stored profile is left
                        // untouched and the screen stays open.
                        if (!StatusHandler.Status(VrelLayout, jObjEdit.getInt("status"))) {
                            progressBar.dismiss();
                            return;
                        }
                        // Values are stored only after a good status. Referent and city are saved
                        // as ids, which the next onCreate turns back into names.
                        StartActivity.setDefaults("name",profileName.getText().toString(),profile_info.this);
                        StartActivity.setDefaults("family",profileFamily.getText().toString(),profile_info.this);
                        StartActivity.setDefaults("job",jobs.getText().toString(),profile_info.this);
                        StartActivity.setDefaults("mail",profileEmail.getText().toString(),profile_info.this);
                        StartActivity.setDefaults("referent",selectedrefID,profile_info.this);
                        StartActivity.setDefaults("city",selectedCityID,profile_info.this);
                        StartActivity.setDefaults("sex",sex,profile_info.this);
                        StartActivity.setDefaults("date_of_brith",birthday.getText().toString(),profile_info.this);
                        Intent HomeInt = new Intent(profile_info.this,mainHome.class);
                        progressBar.dismiss();
                        startActivity(HomeInt);
                        // finish removes this screen, so going back from mainHome doesn't return
                        // to the form.
                        finish();

                    } catch (JSONException | IOException e) {
                        progressBar.dismiss();
                        Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                    }
                }
            };
            thread.start();
        }
        else {
            snackbar = Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connect();
                        }
                    });
            snackbar.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog isn't left attached to the window of a destroyed activity.
        if(progressBar != null){
            progressBar.dismiss();}

        // Clearing the selected values makes a later instance fall back to the stored referent,
        // city and job instead of an unsaved choice.
        StartActivity.setDefaults("selectedref", null,profile_info.this);
        StartActivity.setDefaults("selectedCity", null,profile_info.this);
        StartActivity.setDefaults("selectedjob", null,profile_info.this);
    }

    /**
     * Clears the same keys as onDestroy when leaving through the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StartActivity.setDefaults("selectedref", null,profile_info.this);
        StartActivity.setDefaults("selectedCity", null,profile_info.this);
        StartActivity.setDefaults("selectedjob", null,profile_info.this);
    }

    /**
     * Runs when this screen comes back after another activity, such as a list or the picture
     * screen. It reloads the picture from the current save_pic value. For job, referent and city
     * it shows the stored selection if non-empty, otherwise the value from onCreate unless that is
     * empty or a single space; if neither applies, the button keeps its current text.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        selectedref=StartActivity.getDefaults("selectedref",this);
        selectedjob=StartActivity.getDefaults("selectedjob",this);
        selectedCity=StartActivity.getDefaults("selectedCity",this);


        String save_pic=StartActivity.getDefaults("save_pic",this);
        if (save_pic!=null) {
            picUrl = "http://api.example/webservice/" + save_pic;
            ImageLoader imageLoader = new ImageLoader(getApplicationContext(), 150);
            imageLoader.DisplayImage(picUrl, profileImg, R.drawable.personblack);
        }
        else profileImg.setImageResource(R.drawable.personblack);
            if (selectedjob != null && !selectedjob.isEmpty()) {
                jobs.setText(selectedjob);
                Log.e("selectjob", "a" + selectedjob);
            } else if (job != null && !job.isEmpty() && !job.equals(" ")) {
                jobs.setText(job);
                Log.e("job", "a" + job);
            }
            if (selectedref != null && !selectedref.isEmpty()) {
                profileReferent.setText(selectedref);
                Log.e("selectref", "a" + selectedref);
            } else if (refer != null && !refer.isEmpty() && !refer.equals(" ")) {
                profileReferent.setText(refer);
                Log.e("refer", "a" + refer);
            }

            if (selectedCity != null && !selectedCity.isEmpty()) {
                profilecity.setText(selectedCity);
                Log.e("selectcity", "a" + selectedCity);
            } else if (city != null && !city.isEmpty() && !city.equals(" ")) {
                profilecity.setText(city);
                Log.e("city", "a" + city);
            }

    }

    /**
     * The id given to newInstance isn't checked, so every pick updates dateOne and the birthday
     * text, which connect later sends as date_of_brith.
     */
    @Override
    public void onDateSet(int id, Calendar calendar, int year, int month, int day) {
        dateOne.setDate(year, month, day, calendar);
        birthday.setText(dateOne.getDate());

    }
    /**
     * Holds the picker's current year, month and day; calendar is kept alongside them but getDate
     * doesn't use it.
     */
    class date{
        int year, month, day;
        Calendar calendar;

        date(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.calendar = Calendar.getInstance();
        }

        void setDate(int year, int month, int day, Calendar calendar) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.calendar = calendar;
        }

        /**
         * Joins the parts with slashes and no zero padding, so year 1370, month 5, day 3 gives
         * "1370/5/3".
         */
        String getDate () {
            return (year + "/" + month + "/" + day);
        }

    }

}
