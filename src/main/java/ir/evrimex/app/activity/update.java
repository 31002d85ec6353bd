/*
 * Obsolete-version screen whose one button hands version.APP_URL to whatever app handles
 * ACTION_VIEW for that address.
 */
package ir.evrimex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.evrimex.app.R;

/**
 * Shown when this version is obsolete: a button opens the new version's download address.
 */
public class update extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.parse does not validate the address. This screen stays open, so the user can
                // tap again after returning.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.APP_URL)));
            }
        });
    }
}
