/*
 * Home screen: on each creation it records startpage "h", binds six buttons to their screens
 * through opens, and passes itself to version.getVersion.
 */
package ir.evrimex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.evrimex.app.R;

/**
 * The home screen: opens each of the app's services, and checks the app's version.
 */
public class mainHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_home);
        // Written on every creation of this screen, not only right after a successful login.
        StartActivity.setDefaults("startpage", "h", this);
        opens(R.id.sms, massage.class);
        opens(R.id.email, email.class);
        opens(R.id.chat, depList.class);
        opens(R.id.archive, chat_archive.class);
        opens(R.id.webchat, chat2.class);
        opens(R.id.profile, profile_info.class);
        version.getVersion(this);
    }

    /**
     * Binds one button: the listener keeps the captured class, and each tap starts a new Intent
     * for it.
     */
    private void opens(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainHome.this, screen));
            }
        });
    }
}
