/*
 * Shows a chat-style thread of e-mail questions kept in the "emailTable" table, sends new
 * questions to a web service, and fetches replies for questions still waiting. onCreate fills the
 * adapter from the database, reads the profile and certificate from StartActivity defaults, and
 * wires the two buttons. connectsend and connectanswer each run their network call on a new thread
 * and post database and UI updates back through the shared handler. A sent question is stored with
 * the code the server returns. connectanswer polls every stored row whose code is not 0, then sets
 * the code to 0 once an answer arrives.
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

public class email extends AppCompatActivity {
    DatabaseHandler db;
    ImageView answer, sendChat;
    /**
     * Server code of the last sent message. It is set on the worker thread in connectsend, read by
     * the runnable that thread posts, and also saved under the "code" default.
     */
    String code;
    /**
     * SHA-512 result of the stored certificate, computed once in onCreate and sent with every
     * request; it stays null if hashing throws.
     */
    String sha512certif;
    /**
     * Raw "status" string of the latest response, parsed to an int and handed to
     * StatusHandler.Status.
     */
    String r;

    String Urlpayamak = "https://service.example/webservice/email/send";
    String Urlanswer = "https://service.example/webservice/result";
    String username;
    String Email_TABLE = "emailTable";
    /**
     * Rows of the emailTable table; reloaded from the database at the start of each connectanswer
     * run on the worker thread.
     */
    ArrayList<MassageClass> massageList = new ArrayList<>();
    /**
     * Code of the row currently being polled in connectanswer, overwritten on every loop pass; 0
     * marks a row that already has its answer.
     */
    int dbCode;
    MassageClass mClass;
    Snackbar snackbar;
    JSONObject jObjanswer, jObjpayamak;
    RelativeLayout PPrelLayout;
    Toolbar toolbar;
    TextView title;
    Uri alarmSound ;
    MediaPlayer mp ;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it from the
     * worker threads run on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Holds the runnable each accepted response posts to handler; every new response replaces
     * run[0].
     */
    final Runnable[] run = new Runnable[3];
    private ProgressDialog progressBar;
    private ListView lv;
    private EditText editText1;
    private DiscussArrayAdapter adapter;
    /**
     * Profile values read from defaults in onCreate; connectsend refuses to send until all of them
     * are set.
     */
    String name = null, family = null, job = null, pic = null, birthday = null, city = null, ref = null, sex = null ;
    String device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayoutDirection exists only from API 17, so older devices keep their default
        // direction.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.activity_discuss_mail);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);

        toolbar = findViewById(R.id.toolbar);
        title = findViewById(R.id.title);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        title.setText("ایمیل");

        db = new DatabaseHandler(this);
        PPrelLayout = findViewById(R.id.rel);
        // Loaded before the adapter is built so the stored history can be replayed below the intro
        // bubble.
        massageList = (ArrayList<MassageClass>) db.getMassageList(Email_TABLE);
        answer = findViewById(R.id.answer);
        sendChat = findViewById(R.id.sendchat);
        lv = findViewById(R.id.listView1);
        adapter = new DiscussArrayAdapter(getApplicationContext(), R.layout.listitem_discuss);
        lv.setAdapter(adapter);
        // Tapping any bubble, sent or received, hands its text to the share helper.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share.shareText(email.this, adapter.getItem(position).getComment());
            }
        });
        // Runs before the history loop, so the fixed intro text is always the first bubble.
        addItems();

        // Each stored row becomes a sent bubble (false), followed by its answer bubble (true) when
        // the answer is not null; a row still waiting shows only the question.
        if (massageList.size() != 0) {
            for (int i = 0; i < massageList.size(); i++) {
                adapter.add(new OneComment(false, massageList.get(i).getMassage()));
                if (massageList.get(i).getAnswer() != null) {
                    adapter.add(new OneComment(true, massageList.get(i).getAnswer()));
                }
            }
        }

        editText1 = findViewById(R.id.editText1);

        String certificate = StartActivity.getDefaults("certificate", email.this);
        try {
            // If hashing throws, the trace is printed and sha512certif keeps null, which is then
            // put into every request.
            sha512certif = Sha512.encryptPassword(certificate);
        } catch (Exception ecer) {
            ecer.printStackTrace();
        }
        name = StartActivity.getDefaults("name", email.this);
        family = StartActivity.getDefaults("family", email.this);
        sex = StartActivity.getDefaults("sex", email.this);
        job = StartActivity.getDefaults("job", email.this);
        birthday = StartActivity.getDefaults("date_of_brith", email.this);
        ref = StartActivity.getDefaults("referent", email.this);
        city = StartActivity.getDefaults("city", email.this);
        pic = StartActivity.getDefaults("save_pic", email.this);
        username = StartActivity.getDefaults("username", email.this);
        device = StartActivity.getDefaults("device", email.this);
        //onclicklisteners
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectanswer();
            }
        });
        sendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectsend();
            }
        });
        // When the screen is opened with IsAnswer set to true, it checks for replies right away; a
        // missing key reads as false.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            boolean IsAnswer = extras.getBoolean("IsAnswer");

            if ( IsAnswer ){
                connectanswer();
            }
        }
        // Default notification sound, played by connectanswer each time a non-empty answer is
        // added.
        alarmSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mp = MediaPlayer.create(getApplicationContext(), alarmSound);

    }

    /**
     * Checks the typed text, the network and the profile on the UI thread, then posts the question
     * from a worker thread. The order of checks decides which message is shown: empty text first,
     * then no connection with a retry action, then an incomplete profile. On an accepted status
     * the message is saved with the server's code, the code is kept in defaults, the field is
     * cleared, and the notification service is started if its flag is off. Encoding, JSON and IO
     * errors dismiss the dialog and offer a retry that calls connectsend again.
     */
    void connectsend() {
        // Only an empty field, or one holding exactly one space, is rejected; two spaces, for
        // example, pass.
        if (!editText1.getText().toString().isEmpty() && !editText1.getText().toString().equals(" ")) {
            if (hasConnection.isConnected(this)) {
                // birthday must differ from the fixed placeholder string, while the other fields
                // only need to be non-null.
                if (name != null && family != null && sex != null
                        && job != null && !birthday.equals("تاریخ تولد")
                        && ref != null && city != null && pic != null) {
                    progressBar.setMessage("لطفا منتظر بمانید...");
                    progressBar.show();
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Fills the request body on httpPostJson.json, which connectanswer
                                // also writes with the same certificate, username and hardware
                                // keys.
                                httpPostJson.json.put("certificate", sha512certif);
                                httpPostJson.json.put("username", username);
                                Log.e("username", username);
                                httpPostJson.json.put("hardware", device);
                                Log.e("hardware", device);
                                // The text is form-encoded as UTF-8 before sending, so "hi there"
                                // goes out as "hi+there" and each non-ASCII letter becomes %XX
                                // byte escapes.
                                httpPostJson.json.put("text", URLEncoder.encode(editText1.getText().toString(), "utf-8"));
                                Log.e("text", editText1.getText().toString());
                                jObjpayamak = httpPostJson.httpPostJson(Urlpayamak);
                                r = jObjpayamak.getString("status");
                                code = jObjpayamak.getString("code");
                                Log.e("r", r);
                                // StatusHandler.Status decides success from the numeric status and
                                // gets the layout for any message it shows; on false only the
                                // dialog is dismissed.
                                if (StatusHandler.Status(PPrelLayout, Integer.parseInt(r))) {
                                    progressBar.dismiss();
                                    // The database write, adapter update and Snackbar run on the
                                    // UI thread through handler. editText1 is read again inside
                                    // this runnable, so the saved text is what the field holds
                                    // when it runs.
                                    run[0] = new Runnable() {
                                        public void run() {
                                            mClass = new MassageClass();
                                            mClass.setMassage(editText1.getText().toString());
                                            // code came as a string in the response and is stored
                                            // as an int; a non-zero value marks the row for
                                            // polling in connectanswer.
                                            mClass.setCode(Integer.valueOf(code));
                                            mClass.setAnswer(null);
                                            db.addMASSAGE(mClass, Email_TABLE);
                                            StartActivity.setDefaults("code",code,email.this);
                                            adapter.add(new OneComment(false, editText1.getText().toString()));
                                            editText1.setText("");
                                            // The service is started only while
                                            // NotifService.STATUS_NOTIF is false.
                                            if(!NotifService.STATUS_NOTIF){
                                                startService(new Intent(getBaseContext(), NotifService.class));
                                                Log.e("service", "service");
                                            }
                                            Snackbar.make(PPrelLayout, "پیام شما با موفقیت ارسال شد", Snackbar.LENGTH_LONG).show();

                                        }
                                    };
                                    handler.post(run[0]);
                                } else progressBar.dismiss();

                            } catch (UnsupportedEncodingException e) {
                                progressBar.dismiss();
                                snackbar = Snackbar
                                        .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                        .setActionTextColor(Color.RED)
                                        .setAction(R.string.again, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                connectsend();
                                            }
                                        });
                                snackbar.show();
                            } catch (JSONException e) {
                                progressBar.dismiss();
                                snackbar = Snackbar
                                        .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                        .setActionTextColor(Color.RED)
                                        .setAction(R.string.again, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                connectsend();
                                            }
                                        });
                                snackbar.show();
                            } catch (IOException e) {
                                progressBar.dismiss();
                                snackbar = Snackbar
                                        .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                        .setActionTextColor(Color.RED)
                                        .setAction(R.string.again, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                connectsend();
                                            }
                                        });
                                snackbar.show();
                            }
                        }
                    };
                    thread.start();
                } else
                    Snackbar.make(PPrelLayout, "پروفایل را تکمیل کنید سپس دوباره امتحان کنید", Snackbar.LENGTH_LONG).show();

            } else {
                snackbar = Snackbar
                        .make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.RED)
                        .setAction(R.string.again, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectsend();
                            }
                        });
                snackbar.show();
            }
        } else
            Snackbar.make(PPrelLayout, "لطفا پیامی بنویسید", Snackbar.LENGTH_LONG).show();

    }

    /**
     * For every stored row with a non-zero code, posts the certificate, username, hardware and the
     * code as "numbers" to the result service. These requests go one after another on a single
     * worker thread. Each accepted reply posts a runnable; if AnswerText is non-empty, it stores
     * the answer, sets the row's code to 0, adds an answer bubble and plays the sound. With an
     * empty table it only shows a prompt.
     */
    void connectanswer() {
        if (hasConnection.isConnected(this)) {
            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {

                        // Reloaded here so rows added by connectsend since onCreate are polled
                        // too.
                        massageList = (ArrayList<MassageClass>) db.getMassageList(Email_TABLE);
                        Log.e("size", String.valueOf(massageList.size()));
                        if (massageList.size() != 0) {
                            // Example: rows with codes 15, 0 and 22 send two requests, for 15 and
                            // 22; the row with code 0 is skipped.
                            for (int i = 0; i <= (massageList.size() - 1); i++) {
                                dbCode = massageList.get(i).getCode();
                                if (dbCode != 0) {

                                    httpPostJson.json.put("certificate", sha512certif);
                                    httpPostJson.json.put("username", username);
                                    httpPostJson.json.put("hardware", device);
                                    httpPostJson.json.put("numbers", dbCode);

                                    jObjanswer = httpPostJson.httpPostJson(Urlanswer);
                                    r = jObjanswer.getString("status");
                                    Log.e("r", r);
                                    // A failed status dismisses the dialog, but the loop still
                                    // goes on to the next row.
                                    if (StatusHandler.Status(PPrelLayout, Integer.parseInt(r))) {
                                        // keep this message's reply and code for the posted runnable
                                        final JSONObject answerJson = jObjanswer;
                                        final int answerCode = dbCode;
                                        run[0] = new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    // With an empty AnswerText the row keeps its code,
                                                    // so it is asked for again on the next check.
                                                    String ans= answerJson.getString("AnswerText");
                                                    if(ans.isEmpty()) {
                                                        Snackbar.make(PPrelLayout, "پاسخی دریافت نشد", Snackbar.LENGTH_LONG).show();
                                                    }else {
                                                        // The answer is saved against answerCode before that
                                                        // code is replaced by 0, after which later polls
                                                        // skip the row.
                                                        db.updateMassage(ans, answerCode, Email_TABLE);
                                                        db.updateCode(answerCode, 0, Email_TABLE);
                                                        adapter.add(new OneComment(true, ans));
                                                        mp.start();
                                                    }
                                                } catch (JSONException e) {
                                                    snackbar = Snackbar
                                                            .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                                            .setActionTextColor(Color.RED)
                                                            .setAction(R.string.again, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    connectanswer();
                                                                }
                                                            });
                                                    snackbar.show();
                                                }

                                            }
                                        };
                                        handler.post(run[0]);
                                    } else progressBar.dismiss();
                                }
                            }
                            // Dismissed once every request has returned; the runnables they posted
                            // may still be waiting on the UI thread at this point.
                            progressBar.dismiss();
                        } else {
                            progressBar.dismiss();

                            Snackbar.make(PPrelLayout, "ابتدا پیامی بنویسید سپس پاسخ را بررسی کنید", Snackbar.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        progressBar.dismiss();
                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction(R.string.again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        connectanswer();
                                    }
                                });
                        snackbar.show();
                    } catch (IOException e) {
                        progressBar.dismiss();
                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction(R.string.again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        connectanswer();
                                    }
                                });
                        snackbar.show();
                    }

                }
            };
            thread.start();
        } else {
            snackbar = Snackbar
                    .make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            connectanswer();
                        }
                    });
            snackbar.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    /**
     * Only the back item is handled: it finishes the activity, and the call still falls through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.back:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the fixed instruction text as an answer-side bubble; it is shown on screen but never
     * written to the database.
     */
    private void addItems() {

        String words = "لطفا متن سوال خود را در این قسمت درج فرمایید ، پاسخ شما به این ایمیل ارسال خواهد شد";
        adapter.add(new OneComment(true, words));
    }

}
