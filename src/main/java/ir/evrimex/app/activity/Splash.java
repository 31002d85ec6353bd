/*
 * Shows a portrait splash screen for one second, then opens the screen named by the saved
 * startpage code and finishes itself. On first launch it stores m before reading the value back.
 */
package ir.evrimex.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import ir.evrimex.app.R;

public class Splash extends Activity {

	/**
	 * Delay in milliseconds before the splash leaves.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1000;
	String startPage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splashscreen);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // On first launch the start page is set to "m" (login), so startPage below is never null
        // from a fresh install.
        boolean isFirstTime = StartActivity.isFirst(this);
        if (isFirstTime) {
            StartActivity.setDefaults("startpage","m",this);
        }
        // The code is read before the delay, so a change to the saved default during that second
        // is not seen.
        startPage =StartActivity.getDefaults("startpage",this);
            new Handler().postDelayed(new Runnable() {
            @Override
			public void run() {
				// Open the screen matching the saved start page
				Intent loginIntent = new Intent(Splash.this, login.class);
                Intent verifyIntent = new Intent(Splash.this, verify.class);
                Intent profIntent = new Intent(Splash.this, profile_info.class);
                Intent HomeIntent= new Intent(Splash.this, mainHome.class);
                Intent updateIntent =new Intent(Splash.this,update.class);
                // From here profile_info is always opened with success set to false.
                profIntent.putExtra("success", false);
             // A code other than m, v, p, h or u starts no screen, and the splash still finishes.
             if (startPage.equals("m")){
                     startActivity(loginIntent);
                     loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     }else if(startPage.equals("v")) {
                startActivity(verifyIntent);
            }else if(startPage.equals("p")){
                startActivity(profIntent);
            }else if(startPage.equals("h")) {
                 startActivity(HomeIntent);
                 HomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }else if(startPage.equals("u")){
                   startActivity(updateIntent);
                     }
				// Finishing takes the splash off the back stack, so Back from the next screen does
				// not return here.
				Splash.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}
}
