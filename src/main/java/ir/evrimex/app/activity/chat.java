/*
 * Runs a support chat session with the department whose IdDep arrives in the intent. onCreate
 * records a new local chat entry and a message table named "chat"+IdDep+"_"+number. onStart asks
 * the server for a chat id on a background thread and starts a poller thread. Every 3 seconds the
 * poller posts the last seen message id and, on the main thread, adds the returned messages to the
 * list adapter and the local table. send() and end() post to their own services on separate
 * threads, all through the shared httpPostJson.json object, so keys set by an earlier request stay
 * in it unless overwritten. The running flag, set by the lifecycle callbacks, gates the poller
 * loop and its UI updates.
 */
package ir.evrimex.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.adapter.DiscussArrayAdapter;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.date.tool.JDF;
import ir.evrimex.app.function.FormatHelper;
import ir.evrimex.app.function.OneComment;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.StatusHandler;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;
import ir.evrimex.app.function.share;
import ir.evrimex.app.item.CHATClass;
import ir.evrimex.app.item.MassageClass;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class chat extends AppCompatActivity {
    private ListView lv;

    /**
     * Holds the "result" array of the most recent accepted poll response.
     */
    JSONArray jArraychat;
    /**
     * Text of the last polled message whose "from" equals username; it is shown with the true
     * flag.
     */
    String answer;
    /**
     * Text of the last polled message whose "to" equals username; it is shown with the false flag.
     */
    String mysend;
    String statusChat;                                                                              //وضعیت چت

    private EditText editText1;
    private ImageView sendChat;
    private DiscussArrayAdapter adapter;

    Toolbar toolbar;
    TextView title;

    RelativeLayout VrelLayout;
    private ProgressDialog progressBar;

    /*******************************url*/
    String Urlsend = "https://service.example/webservice/chat/send";
    String Urlget = "https://service.example/webservice/chat/list";
    String UrlchatID = "https://service.example/webservice/chat/id";
    String UrlchatEnd = "https://service.example/webservice/chat/end";

    /**
     * Stays null until the id request succeeds. While it is null the poller only sleeps, and
     * onStart asks for a new id only when it is null, so a stop and restart keeps the same chat.
     */
    String chatID = null;                                                                           //شماره ای دی چت

    Handler mHandler = new Handler();
    /**
     * The poll loop keeps going only while this field points at the loop's own thread, so
     * assigning a new thread in onStart retires the previous one at its next check.
     */
    Thread poller;                                                                                  //تنها ترد فعال دریافت پیام

    /**
     * Sent as end_id on each poll. It is overwritten with the id of every matched message, so
     * after a poll it holds the id of the last matched entry in array order.
     */
    String endID = "0";                                                                              //اخرین پیام را میگیرد

    /**
     * Read by the poller loop and by its posted UI updates; the lifecycle callbacks and the end
     * paths set it.
     */
    boolean running = true;


    final Handler handler = new Handler();
    /**
     * Only the first slot is used, by send(), to hold the runnable that clears the input on the
     * main thread.
     */
    final Runnable[] run = new Runnable[3];
    DatabaseHandler db;
    date d;
    Date time;
    CHATClass chatClass;
    String NameDep;
    MassageClass mClass;
    /**
     * Per-department session counter that forms the suffix of the chat id and table name; it stays
     * 0 on the first run.
     */
    Integer number = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.activity_discuss_chat);

        // The intent must carry IdDep, because the counter key and the table name below are built
        // from IdDep.toString().
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            IdDep = extras.getString("IdDep");
            Log.e("IdDep" , IdDep);
            NameDep = extras.getString("NameDep");
            Log.e("NameDep",NameDep);

        }
        db = new DatabaseHandler(this);
        // On the first run the stored counter becomes 1 while number stays 0, giving suffix _0.
        // Later runs read the stored value, add one and store it back, so a stored 1 gives number
        // 2 and table chat<IdDep>_2.
        if (StartActivity.isFirst(this))
            StartActivity.setInt(IdDep.toString(), 1, this);
        else{
            number = StartActivity.getInt(IdDep.toString(), this)+1;
            StartActivity.setInt(IdDep.toString(), number, this);

        }




        JDF jdf=new JDF();
        // The date is built from the Iranian year, month and day that JDF reports, and the helper
        // class formats it as y/m/d.
        d=new date(jdf.getIranianYear(), jdf.getIranianMonth(), jdf.getIranianDay());

        time = new Date();
        DateFormat df=new SimpleDateFormat("HH:mm");

        chatClass = new CHATClass();
        // The chat id and the table name are the same string, so addMASSAGE calls made with that
        // string during polling write into this chat's table.
        chatClass.setId("chat"+IdDep+"_"+number.toString());
        // The display name joins the department name, the HH:mm time and the date, and both
        // numbers are converted by FormatHelper.toPersianNumber.
        chatClass.setName(NameDep+" , "+FormatHelper.toPersianNumber(df.format(time))+" , "+ FormatHelper.toPersianNumber( d.getDate()));
        db.addCHAT(chatClass);
        db.addTable("chat"+IdDep+"_"+number.toString());

        Log.e("id","chat"+IdDep+"_"+number.toString());
        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.title);
        toolbar.setTitle("");
        title.setText("گفت و گو");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressBar = new ProgressDialog(this);
        // The dialog cannot be cancelled, so it stays up until the id thread dismisses it on
        // success, rejection or error.
        progressBar.setCancelable(false);

        sendChat = findViewById(R.id.sendchat);
        lv = findViewById(R.id.listView1);

        VrelLayout = findViewById(R.id.rel);


        adapter = new DiscussArrayAdapter(getApplicationContext(), R.layout.listitem_discuss);
        lv.setAdapter(adapter);

        // Tapping a row shares that row's comment text through the share helper.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share.shareText(chat.this, adapter.getItem(position).getComment());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
         Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The player is created once per onStart and is started for each polled message whose
        // "from" equals username.
        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), alarmSound);
        // Reset to true so that the poller created below can enter its loop after an earlier
        // onStop.
        running = true;
        Log.e("TAG", "onStart");
        String certificate = StartActivity.getDefaults("certificate", this);
        // If hashing throws, sha512certif keeps its previous value, which is null on the first
        // start.
        try {
            sha512certif = Sha512.encryptPassword(certificate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        username = StartActivity.getDefaults("username", this);
        device = StartActivity.getDefaults("device", this);
        ip = "";

        // The id is requested only while chatID is null. The response status is parsed as an int,
        // and chatID is read from "id_chat" only when StatusHandler.Status accepts that status.
        if (hasConnection.isConnected(chat.this)) {
            if (chatID==null) {
                progressBar.setMessage("لطفا منتظر بمانید...");
                progressBar.show();

                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            httpPostJson.json.put("certificate", sha512certif);
                            httpPostJson.json.put("username", username);
                            httpPostJson.json.put("hardware", device);

                            httpPostJson.json.put("users_id", IdDep);
                            httpPostJson.json.put("param1", "app_mobile");
                            httpPostJson.json.put("param2", "android");
                            httpPostJson.json.put("ip", ip);

                            jObjchat_id = httpPostJson.httpPostJson(UrlchatID);
                            r = jObjchat_id.getString("status");
                            if (StatusHandler.Status(VrelLayout, Integer.parseInt(r))) {
                                progressBar.dismiss();
                                //دریافت ای دی چت
                                chatID = jObjchat_id.getString("id_chat");
                                Log.e("id_chat",chatID);

                            } else {
                                progressBar.dismiss();
                            }
                        } catch (JSONException | IOException e) {
                            // On failure chatID stays null, so the poller sends nothing until a
                            // later onStart gets an id.
                            progressBar.dismiss();
                            Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                };
                thread.start();
            }
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG).show();
        }
        if (hasConnection.isConnected(chat.this)) {                                                         //اگر اینترنت وصل بود
            poller = new Thread(new Runnable() {                                                        //اجرای ترد
                public void run() {
                    // The condition is checked before each sleep. After onStop clears running,
                    // this thread ends, and onStart builds a new one the next time it runs.
                    while (running && poller == Thread.currentThread()) {                               //اجرای یک حلقه
                        try {
                            Thread.sleep(3000);                                                         //ترد هر 3 ثانیه اجرا شود
                            if (chatID!= null) {
                                httpPostJson.json.put("certificate", sha512certif);
                                httpPostJson.json.put("username", username);
                                httpPostJson.json.put("hardware", device);

                                httpPostJson.json.put("users_id", IdDep);                        //ای دی گروه
                                httpPostJson.json.put("chat_id", chatID);                          //ای دی چت

                                httpPostJson.json.put("end_id", endID);                         //اخرین پیام

                                // The request runs on the poller thread, and the result goes to
                                // the main thread through mHandler because handling it touches
                                // views, the adapter and the player.
                                final JSONObject got = httpPostJson.httpPostJson(Urlget);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            jObjget = got;
                                            r = jObjget.getString("status");
                                            Log.e("r", r);
                                            statusChat = jObjget.getString("status_chat");
                                            Log.e("statusChat", statusChat);
                                            // Messages are processed only for status "8" with chat
                                            // state "active" or "pause". running is checked again
                                            // because the activity may have stopped between the
                                            // request and this post.
                                            if ((running && r.equals("8") && statusChat.equals("active")) ||
                                                    (running && r.equals("8") && statusChat.equals("pause"))){           //اگر وضعیت ارسال پیام درست بود
                                                editText1.setEnabled(true);

                                                editText1.setVisibility(View.VISIBLE);
                                                sendChat.setVisibility(View.VISIBLE);
                                                sendChat.setEnabled(true);

                                                jArraychat = jObjget.getJSONArray("result");
                                                Log.e("result",jArraychat.toString());
                                                String[] text = new String[jArraychat.length()];

                                                for (int i = 0; i < jArraychat.length(); i++) {                          //حلقه تا زمانی که برابر طول پیام ها باشد
                                                    JSONObject oneObject = jArraychat.getJSONObject(i);
                                                    Log.e("from" , oneObject.getString("from"));
                                                    // Each message is tested against username twice. A
                                                    // match on "from" is saved as an answer, shown with
                                                    // the true flag and plays the sound. A match on "to"
                                                    // is saved as a massage and shown with the false
                                                    // flag. A message matching neither is skipped and
                                                    // does not move endID.
                                                    if (oneObject.getString("from").equals(username)) {                                       //دریافت پیام از مشتری
                                                        // Pulling items from the array
                                                        endID = oneObject.getString("id");
                                                        text[i] = oneObject.getString("text");
                                                        answer = text[i];
                                                        Log.e("answer",answer);
                                                        mClass = new MassageClass();
                                                        mClass.setAnswer(answer);
                                                        db.addMASSAGE(mClass,"chat"+IdDep+"_"+number.toString());
                                                        adapter.add(new OneComment(true, answer));

                                                        mp.start();
                                                    }
                                                    if (oneObject.getString("to").equals(username)) {                                       //دریافت پیام از پشتیبان
                                                        // Pulling items from the array
                                                        endID = oneObject.getString("id");
                                                        text[i] = oneObject.getString("text");
                                                        mysend = text[i];
                                                        Log.e("mysend",mysend);
                                                        mClass = new MassageClass();
                                                        mClass.setMassage(mysend);
                                                        db.addMASSAGE(mClass,"chat"+IdDep+"_"+number.toString());

                                                        adapter.add(new OneComment(false, mysend));
                                                    }
                                                }

                                            } else if ((running && statusChat.equals("polls")) ||
                                                    (running && statusChat.equals("end"))) {                                //سیستم نظرسنجی
                                                // running is cleared before the rating screen
                                                // starts, so the loop stops and any later posted
                                                // result skips both branches, leaving one ratting
                                                // launch.
                                                running = false;
                                                Intent rat = new Intent(chat.this, ratting.class);
                                                rat.putExtra("chat_id", chatID);
                                                startActivity(rat);
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException | IOException e) {
                            Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    }
                }
            });
            poller.start();
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG).show();
        }

        // The input is looked up again on every start. The poller's posted work runs on the main
        // thread only after onStart returns, so editText1 is already set when that work uses it.
        editText1 = findViewById(R.id.editText1);
        editText1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // the enter or d-pad center key sends on key down and is consumed on both down and up
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        send();
                    }
                    return true;
                }
                return false;
            }
        });

        sendChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });

    }

    public void send() {
        // Only an empty text or a text of exactly one space is rejected; longer blank texts are
        // sent.
        if (editText1.getText().toString().isEmpty() || editText1.getText().toString().equals(" ")) {
            Snackbar.make(VrelLayout, "لطفا پیامی بنویسید", Snackbar.LENGTH_LONG).show();
            return;
        }

        if (hasConnection.isConnected(chat.this)) {
            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        httpPostJson.json.put("certificate", sha512certif);
                        httpPostJson.json.put("username", username);
                        httpPostJson.json.put("hardware", device);

                        httpPostJson.json.put("users_id", IdDep);                        //ای دی گروه
                        // chat_id is whatever chatID holds at send time, which is null before the
                        // id request has succeeded.
                        httpPostJson.json.put("chat_id", chatID);                          //ای دی چت
                        // The text is percent-encoded as UTF-8 before it goes into the JSON body.
                        httpPostJson.json.put("text", URLEncoder.encode(editText1.getText().toString(), "utf-8"));
                        jObjpayamak = httpPostJson.httpPostJson(Urlsend);
                        r = jObjpayamak.getString("status");
                        // The input is cleared only on status "8", through the main-thread
                        // handler; otherwise the text stays in place. The sent text is not added
                        // to the list here; it appears only when a later poll returns it.
                        if (r.equals("8")) {                                                         //اطلاع رسانی شیوه ارسال
                            run[0] = new Runnable() {
                                public void run() {
                                    //پاک کردن متن
                                    editText1.setText("");
                                }
                            };
                            handler.post(run[0]);

                        }
                    } catch (JSONException | IOException e) {
                        Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                    }
                }
            };
            thread.start();
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean Baction = false;
        // A first back press, with no repeat, goes to onBackPressed, so the confirmation dialog
        // opens instead of the activity closing. Other keys get the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            Baction = true;
        } else {
            Baction = super.onKeyDown(keyCode, event);
        }
        return Baction;
    }

    @Override
    public void onBackPressed() {
        // Back only opens the dialog; the activity closes only through end().
        show_notfication_exit("آیا میخواهید به چت پایان دهید؟");
    }

    /**
     * Posts only the credentials and chat_id to the end service. The response is not inspected:
     * once the call returns without an exception, polling stops and the activity finishes. On a
     * JSON or IO error the activity stays open.
     */
    public void end() {
        if (hasConnection.isConnected(chat.this)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        httpPostJson.json.put("certificate", sha512certif);
                        httpPostJson.json.put("username", username);
                        httpPostJson.json.put("hardware", device);

                        httpPostJson.json.put("chat_id", chatID);                          //ای دی چت
                        jObjpayamak = httpPostJson.httpPostJson(UrlchatEnd);
                        running = false;
                        finish();
                    } catch (JSONException | IOException e) {
                        Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                    }
                }
            }.start();
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back menu item opens the same confirmation dialog, and the item is still passed on
        // to the superclass.
        if (item.getItemId() == R.id.back) {
            show_notfication_exit("آیا میخواهید به چت پایان دهید؟");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Setting the flag here does not revive a poller that has already exited; only onStart
        // creates a new poller thread.
        running = true;
        Log.e("TAG", "onReStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The poller stops at its next loop check, and updates it has already posted do nothing
        // because they check running.
        running = false;
        Log.e("TAG", "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Like onRestart, this only sets the flag and starts no thread.
        running = true;
        Log.e("TAG", "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        Log.e("TAG", "onDestroy");
    }
    /**
     * Filled in each onStart and read by the background threads for every request.
     */
    String sha512certif;
    String r, username, device, ip;
    String IdDep;

    /**
     * Hold the latest responses of the send and end calls, the id call and the poll.
     */
    JSONObject jObjpayamak, jObjchat_id, jObjget;

    /**
     * The confirm button calls end() without dismissing the dialog, and the cancel button only
     * dismisses it.
     */
    private void show_notfication_exit(String message) {
        final Dialog d = new Dialog(this);
        d.getWindow();
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setContentView(R.layout.dialog_ok);
        TextView dialog_up = d.findViewById(R.id.dialog_up);
        dialog_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                end();
            }
        });
        TextView dialog_down = d.findViewById(R.id.dialog_down);
        dialog_down.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                d.dismiss();
            }
        });
        TextView dialog_text = d.findViewById(R.id.dialog_matn);
        dialog_text.setText(message);
        d.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        d.show();
    }
    /**
     * Holds the Iranian-calendar values from JDF, with no zero padding in getDate, so month 7 and
     * day 5 give year/7/5.
     */
    class date {
        int year;
        int month;
        int day;
        /**
         * Set to the current instance at construction or replaced by setDate; getDate does not
         * read it.
         */
        Calendar calendar;

        date(int year,int month,int day){
            this.year=year;
            this.month=month;
            this.day=day;
            calendar=Calendar.getInstance();
        }

        /**
         * Replaces the three date values and the calendar together.
         */
        void setDate(int y,int m,int d,Calendar calendar){
            this.year=y;
            this.month=m;
            this.day=d;
            this.calendar=calendar;
        }

        String getDate(){
            return year+"/"+month+"/"+day;
        }
    }


}
