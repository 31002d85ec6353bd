/*
 * Chat-style screen that keeps the user's sent messages and the server's answers in a local
 * database table and shows them as a two-sided list. onCreate loads the stored rows, puts a fixed
 * notice first, replays each message with its answer, reads credentials from stored defaults and
 * wires the send and answer buttons. connectsend posts the typed text from a worker thread and, on
 * an accepted status, stores it with the code the server returns. connectanswer asks the server
 * about every stored row whose code is nonzero, saves any answer and then zeroes that code. Both
 * methods share the progress dialog, the handler, the response fields and the static
 * httpPostJson.json request object.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.adapter.DiscussArrayAdapter;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.function.NotifService;
import ir.evrimex.app.function.OneComment;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.StatusHandler;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;
import ir.evrimex.app.function.share;
import ir.evrimex.app.item.MassageClass;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class massage extends AppCompatActivity {

    TextView title;
    RelativeLayout PPrelLayout;
    private EditText editText1;
    private ImageView sendChat;
    ImageView answer;
    /**
     * device, sha512certif and username are set once in onCreate and put into every request; r and
     * code hold the status and code strings of the latest response.
     */
    String device,sha512certif,r,code,username;
    /**
     * Code of the row being queried in connectanswer's loop; a zero code means there is nothing to
     * ask the server for that row.
     */
    int  dbCode;
    String Urlpayamak="https://api.example/webservice/sms/send";
    String Urlanswer="https://api.example/webservice/result";
    /**
     * Table name passed to every DatabaseHandler call, so reads and writes all use the same table.
     */
    String MASSAGE_TABLE="massageTable";
    JSONObject jObjpayamak,jObjanswer;
    MassageClass mClass;
    DatabaseHandler db;
    /**
     * In-memory copy of the table rows, replaced as a whole by getMassageList in onCreate and at
     * the start of each connectanswer.
     */
    ArrayList<MassageClass> massageList = new ArrayList<>();
    /**
     * Created during field initialisation on the UI thread, so runnables that worker threads post
     * to it run on the main thread, where the adapter, views and database updates are handled.
     */
    final Handler handler = new Handler();
    /**
     * Only slot 0 is used; each accepted response overwrites it just before posting.
     */
    final Runnable run[] = new Runnable[3];
    Toolbar toolbar;
    private ListView lv;
    Snackbar snackbar;
    /**
     * Non-cancelable dialog that is built once and reused by both network methods, so the user
     * cannot dismiss it while a request is running.
     */
    private ProgressDialog progressBar;

    private DiscussArrayAdapter adapter;
    /**
     * Player for the default notification sound, created at the end of onCreate and started once
     * for each answer added.
     */
    MediaPlayer mp ;
    Uri		alarmSound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setLayoutDirection exists only from API 17 onward, so older devices keep their default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.activity_discuss);


        progressBar = new ProgressDialog(massage.this);
        progressBar.setCancelable(false);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        PPrelLayout = findViewById(R.id.rel);

        // Valid only after setSupportActionBar above; called earlier, getSupportActionBar would
        // return null.
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        title = findViewById(R.id.title);
        title.setText("پیامک");
        db=new DatabaseHandler(this);

        // The stored rows must be loaded before the history loop below can fill the adapter.
        massageList = (ArrayList<MassageClass>) db.getMassageList(MASSAGE_TABLE);

        /////////////////////////////   Find by id
        answer = findViewById(R.id.answer);
        sendChat = findViewById(R.id.sendchat);
        lv = findViewById(R.id.listView1);
        // Starts empty; items are OneComment(flag, text), where true marks server-side rows (the
        // notice and answers) and false marks the user's messages.
        adapter = new DiscussArrayAdapter(getApplicationContext(), R.layout.listitem_discuss);
        lv.setAdapter(adapter);

        // Tapping any row hands that row's text to the share helper.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share.shareText(massage.this, adapter.getItem(position).getComment());
            }
        });

        // Runs before the history loop, so the notice is always the first row. Example: stored
        // rows (A, no answer) and (B, answer X) display as notice, A, B, X.
        addItems();

        if (massageList.size() != 0) {

            for (int i = 0 ; i < massageList.size() ; i++){
                adapter.add(new OneComment(false, massageList.get(i).getMassage()));
                // Rows saved by connectsend have a null answer until connectanswer fills it, so
                // they show only the message.
                if (massageList.get(i).getAnswer() != null){
                    adapter.add(new OneComment(true, massageList.get(i).getAnswer()));
                }
            }
        }

        // connectsend reads this field, so it is looked up before the click listeners can fire.
        editText1 = findViewById(R.id.editText1);

        ///////////////////////////  Get Data from Setting
        String certificate = StartActivity.getDefaults("certificate", this);
        // If hashing throws, the stack trace is printed and sha512certif keeps its default null.
        try {
            sha512certif = Sha512.encryptPassword(certificate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        username = StartActivity.getDefaults("username", this);
        device = StartActivity.getDefaults("device", this);
        ///////////////////////////////// Send TO Server massage
        sendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectsend();
            }
        });

        ///////////////////////////////// Get answers from server
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectanswer();
            }
        });

        // When the launching intent carries IsAnswer set to true, an answer check starts right
        // away; getBoolean returns false when the key is absent.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            boolean IsAnswer = extras.getBoolean("IsAnswer");

            if (IsAnswer) {
                connectanswer();
            }
        }
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mp = MediaPlayer.create(massage.this, alarmSound);
    }


    /**
     * Sends the typed text to Urlpayamak. It rejects only the empty string and a single space, and
     * shows a retry snackbar when there is no connection.
     */
    void connectsend (){

        if (!editText1.getText().toString().isEmpty() && !editText1.getText().toString().equals(" ")) {

            if (hasConnection.isConnected(massage.this)) {

                progressBar.setMessage("لطفا منتظر بمانید...");
                progressBar.show();

                // The blocking HTTP call runs off the main thread; its UI work is either posted to
                // the handler or done in the catch blocks.
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        try{

                            httpPostJson.json.put("certificate", sha512certif);
                            httpPostJson.json.put("username", username);
                            httpPostJson.json.put("hardware", device);
                            Log.e("hardware", device);
                            // The text is URL-encoded as UTF-8 before being placed in the JSON;
                            // the checked UnsupportedEncodingException is caught below.
                            httpPostJson.json.put("text", URLEncoder.encode(editText1.getText().toString(), "utf-8"));
                            Log.e("text", editText1.getText().toString());
                            jObjpayamak = httpPostJson.httpPostJson(Urlpayamak);
                            r = jObjpayamak.getString("status");
                            code = jObjpayamak.getString("code");
                            Log.e("code", code);
                            Log.e("r", r);
                            // The status string must parse as an int. StatusHandler receives the
                            // layout and decides whether the send counts as accepted; only a true
                            // result stores the message.
                            if (StatusHandler.Status(PPrelLayout, Integer.parseInt(r))) {
                                progressBar.dismiss();
                                // The runnable reads editText1 again when it runs, then clears it,
                                // so the stored and displayed text is the field's content at that
                                // moment.
                                run[0] = new Runnable() {
                                    @Override
                                    public void run() {
                                        mClass = new MassageClass();
                                        mClass.setMassage(editText1.getText().toString());
                                        // The server's code string becomes the row's code; a
                                        // nonzero code is what makes connectanswer query this row
                                        // later.
                                        mClass.setCode(Integer.valueOf(code));
                                        mClass.setAnswer(null);
                                        db.addMASSAGE(mClass, MASSAGE_TABLE);
                                        adapter.add(new OneComment(false, editText1.getText().toString()));
                                        editText1.setText("");

                                        // The service is started only while its static
                                        // STATUS_NOTIF flag is false.
                                        if (!NotifService.STATUS_NOTIF) {
                                            startService(new Intent(getBaseContext(), NotifService.class));
                                            Log.e("service", "service");
                                        }

                                        Snackbar.make(PPrelLayout, "پیام شما با موفقیت ارسال شد", Snackbar.LENGTH_LONG).show();

                                    }
                                };
                                handler.post(run[0]);
                            } else {
                                progressBar.dismiss();
                            }
                        } catch (UnsupportedEncodingException e) {
                            progressBar.dismiss();

                            snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.RED)
                                    .setAction((R.string.again), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            connectsend ();
                                        }
                                    });
                            snackbar.show();
                        } catch (JSONException e) {
                            progressBar.dismiss();
                            snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.RED)
                                    .setAction((R.string.again), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            connectsend ();
                                        }
                                    });
                            snackbar.show();
                        } catch (IOException e) {
                            progressBar.dismiss();
                            snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.RED)
                                    .setAction((R.string.again), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            connectsend ();
                                        }
                                    });
                            snackbar.show();
                        }
                    }
                };
                thread.start();
            } else {

                snackbar = Snackbar.make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.RED)
                        .setAction((R.string.again), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectsend ();
                            }
                        });
                snackbar.show();
            }


        } else {

            Snackbar.make(PPrelLayout, "لطفا پیامی بنویسید", Snackbar.LENGTH_LONG).show();
           }
    }

    /**
     * Fetches answers for stored messages from Urlanswer, one request per row, in sequence on a
     * single worker thread.
     */
    void connectanswer (){

        if (hasConnection.isConnected(massage.this)) {

            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();

            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {

                        // Reloaded on each check, so rows added by connectsend since onCreate are
                        // included.
                        massageList = (ArrayList<MassageClass>) db.getMassageList(MASSAGE_TABLE);
                        Log.e("size",String.valueOf(massageList.size()));
                        if (massageList.size() != 0){


                            // Rows whose code is 0 are skipped. Example: codes [0, 57, 0, 91]
                            // cause two requests, for 57 and then 91.
                            for (int i = 0 ; i <= massageList.size()-1 ; i++){

                                dbCode=massageList.get(i).getCode();

                                if (dbCode!=0){

                                    httpPostJson.json.put("certificate", sha512certif);
                                    httpPostJson.json.put("username", username);
                                    httpPostJson.json.put("hardware", device);
                                    // The row's code is sent as numbers; the other three keys
                                    // repeat the credentials from onCreate.
                                    httpPostJson.json.put("numbers",dbCode);


                                    jObjanswer = httpPostJson.httpPostJson(Urlanswer);
                                    r = jObjanswer.getString("status");

                                    Log.e("r", r);
                                    if (StatusHandler.Status(PPrelLayout, Integer.parseInt(r))) {
                                        // keep this message's response and code for the posted runnable
                                        final JSONObject answerJson = jObjanswer;
                                        final int answerCode = dbCode;
                                        // One runnable is posted for each accepted response, so
                                        // several answers are appended in table order.
                                        run[0] = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String ans = answerJson.getString("AnswerText");

                                                    // An empty AnswerText leaves the row and its code
                                                    // unchanged, so the next check asks about it again.
                                                    if (ans.isEmpty()) {
                                                        Snackbar.make(PPrelLayout, "پاسخی دریافت نشد", Snackbar.LENGTH_LONG).show();
                                                    } else {

                                                        // answerCode is passed to both updates; once the
                                                        // answer is stored and the code becomes 0, later
                                                        // loops skip the row.
                                                        db.updateMassage(ans,answerCode, MASSAGE_TABLE);
                                                        db.updateCode(answerCode, 0, MASSAGE_TABLE);

                                                        adapter.add(new OneComment(true, ans));
                                                        mp.start();
                                                    }

                                                } catch (JSONException e) {
                                                    snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                                            .setActionTextColor(Color.RED)
                                                            .setAction((R.string.again), new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    connectanswer ();
                                                                }
                                                            });
                                                    snackbar.show();
                                                }
                                            }
                                        };
                                        handler.post(run[0]);
                                    } else {
                                        progressBar.dismiss();
                                    }

                                }
                            }

                            // Runs after every row has been tried; runnables posted in the loop
                            // may still be waiting on the handler.
                            progressBar.dismiss();

                        }else {
                            progressBar.dismiss();
                            Snackbar.make(PPrelLayout, "ابتدا پیامی بنویسید سپس پاسخ را بررسی کنید", Snackbar.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        progressBar.dismiss();
                        snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction((R.string.again), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        connectanswer ();
                                    }
                                });
                        snackbar.show();
                    } catch (IOException e) {
                        progressBar.dismiss();
                        snackbar = Snackbar.make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction((R.string.again), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        connectanswer ();
                                    }
                                });
                        snackbar.show();
                    }
                }
            };
            thread.start();
        } else {

            snackbar = Snackbar.make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction((R.string.again), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            connectanswer ();
                        }
                    });
            snackbar.show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the back item handled below.
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back item closes this screen; every item, including back, is still passed to the
        // superclass.
        if(item.getItemId() == R.id.back){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one fixed server-side notice; it is never stored in the table and is rebuilt on each
     * onCreate.
     */
    private void addItems() {

       // The notice text is written as Unicode escapes and is shown exactly as given.
       String rejection = "\u0644\u0637\u0641\u0627 \u0645\u062a\u0646 \u0633\u0648\u0627\u0644 \u062e\u0648\u062f \u0631\u0627 \u0628\u0627 \u0645\u0648\u0636\u0648\u0639 \u0641\u0642\u0647 \u0648 \u0627\u062d\u06a9\u0627\u0645 \u062f\u0631 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u062f\u0631\u062c \u0641\u0631\u0645\u0627\u06cc\u06cc\u062f \u067e\u0627\u0633\u062e \u067e\u0631\u0633\u0634 \u0634\u0645\u0627 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 " +
                "\u062f\u0631\u062c \u0634\u062f\u0647 \u062f\u0631 \u0627\u06cc\u0646 \u0641\u0631\u0645 \u0628\u0647 \u0635\u0648\u0631\u062a \u067e\u06cc\u0627\u0645\u06a9 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f " +
                "\u0627\u06af\u0631 \u0633\u0648\u0627\u0644 \u0634\u0645\u0627 \u062f\u0631 \u0645\u0648\u0636\u0648\u0639\u0627\u062a \u062f\u06cc\u06af\u0631\u06cc \u0645\u06cc \u0628\u0627\u0634\u062f \u0644\u0637\u0641\u0627 \u0627\u0632 \u0631\u0648\u0634 \u0647\u0627\u06cc " +
                "\u062f\u06cc\u06af\u0631 \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f.";

        adapter.add(new OneComment(true, rejection));

    }



}
