/*
 * Profile picture screen: the picUrl extra is loaded into the image at 300 px through ImageLoader,
 * with a placeholder as fallback. The choose button opens the system content picker for images. An
 * accepted pick is uploaded from a background thread as Base64 in the shared httpPostJson.json
 * body, together with the hashed certificate. A reply carrying pic is saved as save_pic and the
 * screen closes.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ir.evrimex.app.R;
import ir.evrimex.app.function.ImageLoader;
import ir.evrimex.app.function.Sha512;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import org.json.JSONObject;

/**
 * Shows the profile picture (extra picUrl); a picked image is uploaded and its path saved as save_pic.
 */
public class profilepic extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    static final int PICK_IMAGE = 1;
    RelativeLayout VrelLayout;
    ProgressDialog progressBar;
    String url = "https://api.example/webservice/profile/pic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilepic);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        VrelLayout = findViewById(R.id.rel);
        ImageView image = findViewById(R.id.image);
        String picUrl = getIntent().getStringExtra("picUrl");
        if (picUrl != null)
            new ImageLoader(getApplicationContext(), 300).DisplayImage(picUrl, image, R.drawable.personblack);
        else image.setImageResource(R.drawable.personblack);
        findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK, or no data, and then nothing is
        // uploaded.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null)
            upload(data.getData());
    }

    void upload(final Uri picture) {
        if (!hasConnection.isConnected(this)) {
            Snackbar.make(VrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry re-enters upload with the same Uri, so the connection is
                            // checked again.
                            upload(picture);
                        }
                    })
                    .show();
            return;
        }
        progressBar.setMessage("لطفا منتظر بمانید...");
        progressBar.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // read closes the stream. An unreadable Uri throws here and lands in the catch
                    // below.
                    byte[] bytes = httpPostJson.read(getContentResolver().openInputStream(picture));
                    // If no certificate was ever saved, getDefaults returns null and hashing it
                    // throws, so the upload ends with the error Snackbar.
                    httpPostJson.json.put("certificate", Sha512.encryptPassword(StartActivity.getDefaults("certificate", profilepic.this)));
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // JSON string.
                    httpPostJson.json.put("pic", Base64.encodeToString(bytes, Base64.NO_WRAP));
                    JSONObject reply;
                    try {
                        reply = httpPostJson.httpPostJson(url);
                    } finally {
                        // the shared body keeps its keys: the picture goes with this request only
                        httpPostJson.json.remove("pic");
                    }
                    progressBar.dismiss();
                    // A reply without pic throws JSONException here, so save_pic keeps its old
                    // value and the screen stays open.
                    StartActivity.setDefaults("save_pic", reply.getString("pic"), profilepic.this);
                    finish();
                } catch (Exception e) {
                    // Dismissed here as well, because the failure may come before the dismiss
                    // above.
                    progressBar.dismiss();
                    Snackbar.make(VrelLayout, R.string.error, Snackbar.LENGTH_LONG).show();
                }
            }
        }.start();
    }
}
