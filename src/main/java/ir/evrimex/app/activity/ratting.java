/*
 * Rating screen for the chat named by the chat_id extra. The stored certificate is hashed once in
 * onCreate. When online, the send button posts the truncated star count with the certificate,
 * username, device and chat id from a background thread, through the shared httpPostJson.json
 * body. The screen closes when StatusHandler.Status accepts the reply's status.
 */
package ir.evrimex.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.StatusHandler;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rates the ended chat of the extra chat_id, then closes.
 */
public class ratting extends AppCompatActivity {
    RelativeLayout VrelLayout;
    RatingBar rating;
    /**
     * sha512certif stays null when hashing fails, for example when no certificate is saved.
     * org.json's put then removes the key instead of storing null.
     */
    String chatID, sha512certif;
    String url = "https://service.example/webservice/chat/rate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ratting);
        VrelLayout = findViewById(R.id.rel);
        rating = findViewById(R.id.rating);
        chatID = getIntent().getStringExtra("chat_id");
        try {
            sha512certif = Sha512.encryptPassword(StartActivity.getDefaults("certificate", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    void send() {
        if (hasConnection.isConnected(this)) {
            // Read on the UI thread before the thread starts. The cast drops the fraction, so 3.5
            // stars is sent as 3.
            final int rate = (int) rating.getRating();
            new Thread() {
                @Override
                public void run() {
                    try {
                        httpPostJson.json.put("certificate", sha512certif);
                        // The hardware key carries the saved device setting. Like every key put
                        // here, it stays in the shared body for later requests until it is
                        // replaced or removed.
                        httpPostJson.json.put("username", StartActivity.getDefaults("username", ratting.this));
                        httpPostJson.json.put("hardware", StartActivity.getDefaults("device", ratting.this));
                        httpPostJson.json.put("chat_id", chatID);
                        httpPostJson.json.put("rate", rate);
                        JSONObject reply = httpPostJson.httpPostJson(url);
                        if (StatusHandler.Status(VrelLayout, reply.getInt("status")))
                            finish();
                    } catch (JSONException | IOException e) {
                        // IOException covers a failed connection, and JSONException a reply that
                        // is not JSON or lacks status.
                        Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                    }
                }
            }.start();
        } else {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            send();
                        }
                    })
                    .show();
        }
    }
}
