/*
 * Compares the installed version code with the server's current and obsolete codes on a background
 * thread. getVersion reads versionCode from the PackageManager and passes it to connect, which
 * posts to the version endpoint. Below obsolete it opens the update activity and finishes the
 * caller; below current it posts a notification linking to APP_URL; equal to current it records
 * OK. Results go into the static STATUS field shared by all callers.
 */
package ir.evrimex.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import ir.evrimex.app.R;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class version {
    /**
     * Null until a check finishes; after that it holds "USELESS", "UPDATE" or "OK" from the latest
     * check that reached one of those branches.
     */
    private static String STATUS = null;
    /** Where the newest version of the app is downloaded from. */
    static final String APP_URL = "https://service.example/app.apk";

    public static String getVersion(final Context context) {
        /////////  Selecting version  ////////////
        final PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays 0 if the package lookup fails, so the app is treated as older than any positive
        // obsolete code.
        int VersionCode = 0;
        try {
            VersionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e("Version", String.valueOf(VersionCode));
        final String urlVersion = "https://service.example/webservice/version";
        return connect(context, urlVersion, VersionCode);
    }

    // The check runs asynchronously, so the returned STATUS is the one from the previous check
    protected static String connect(final Context context, final String urlVersion, final int VersionCode) {
        Thread thread = new Thread() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void run() {
                try {
                    JSONObject jObjCode = httpPostJson.httpPostJson(urlVersion);
                    int result = jObjCode.getInt("status");
                    // Only status 8 is acted on; any other status, or any exception, leaves STATUS
                    // unchanged.
                    if (result == 8) {
                        int current = jObjCode.getInt("current");
                        int obsolete = jObjCode.getInt("obsolete");

                        Log.e("current", String.valueOf(current));
                        Log.e("obsolete", String.valueOf(obsolete));
                        // Obsolete is checked first. With obsolete 5 and current 7, code 4 forces
                        // the update screen, 6 notifies, 7 sets OK, and 8 changes nothing.
                        if (VersionCode < obsolete) {
                            STATUS = "USELESS";
                            Log.e("STATUS", "USELESS");
                            Intent updateInt = new Intent(context, update.class);
                            // context must be an Activity because it is cast in order to finish
                            // it.
                            context.startActivity(updateInt);
                            ((Activity) context).finish();
                        } else if (VersionCode < current) {
                            STATUS = "UPDATE";
                            Log.e("STATUS", "UPDATE");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(APP_URL));
                            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The current time as request code gives each pending intent a
                            // distinct code.
                            PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, 0);
                            Notification n = new Notification.Builder(context)
                                    .setContentTitle(context.getString(R.string.new_version))
                                    .setContentText(context.getString(R.string.update))
                                    .setSmallIcon(R.drawable.notif)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true)
                                    .setSound(alarmSound)
                                    .build();


                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

                            // The fixed id 1 means a later update notification replaces an earlier
                            // one.
                            notificationManager.notify(1, n);
                        } else if (VersionCode == current) {
                            STATUS = "OK";
                            Log.e("STATUS", "OK");

                        }
                    }
                } catch (JSONException e1)

                {
                } catch (IOException e) {
                } catch (Exception e) {
                }

            }
        };

        thread.start();
        return STATUS;
    }
}
