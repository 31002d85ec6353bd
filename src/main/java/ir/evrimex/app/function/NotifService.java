/*
 * Polls for answers in the background. Once started, its worker thread loops forever: it sleeps an
 * hour, then, if hasConnection reports a connection, reads the stored message and e-mail records
 * and queries the server for each one with a nonzero code. For each reply whose Status1 is "1", it
 * posts a notification that opens the matching screen with IsAnswer set. Credentials come from
 * StartActivity's saved defaults, and the certificate is hashed with Sha512 once per intent.
 * STATUS_NOTIF tells other code whether the service has started and not yet been destroyed.
 */
package ir.evrimex.app.function;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import ir.evrimex.app.R;
import ir.evrimex.app.activity.StartActivity;
import ir.evrimex.app.activity.email;
import ir.evrimex.app.activity.massage;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.item.MassageClass;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifService extends IntentService {

    JSONObject jObjanswer;
    JSONObject jObjanswerE;
    String r, rE;
    String result, Urlanswer, sha512certif, device, username;
    int dbCode, dbCodeE;
    DatabaseHandler db;
    String MASSAGE_TABLE = "massageTable";
    String Email_TABLE = "emailTable";
    ArrayList<MassageClass> massageList = new ArrayList<MassageClass>();
    ArrayList<MassageClass> emailList = new ArrayList<MassageClass>();
    /**
     * Static, so the flag is shared across the process; onStart sets it and onDestroy clears it.
     */
    public static boolean STATUS_NOTIF = false;


    public NotifService() {
        super("NotifService");

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onHandleIntent(Intent intent) {
        String certificate = StartActivity.getDefaults("certificate", NotifService.this);
        try {
            // If hashing throws, the trace is printed and sha512certif keeps its previous value,
            // which is null on first use; polling still goes on.
            sha512certif = Sha512.encryptPassword(certificate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db = new DatabaseHandler(this);
        username = StartActivity.getDefaults("username", NotifService.this);
        device = StartActivity.getDefaults("device", NotifService.this);
        Urlanswer = "http://answers.example/webservice/result";

        // Poll the server once an hour for answers to stored messages and e-mails
        do {
            try {
                // The first check happens only after a full hour has passed.
                Thread.sleep(DateUtils.HOUR_IN_MILLIS);
                Log.e("Notif", "Notif");
                if (hasConnection.isConnected(NotifService.this)) {
                    massageList = (ArrayList<MassageClass>) db.getMassageList(MASSAGE_TABLE);
                    if (massageList.size() != 0) {
                        Log.e("Notif1", "Notif");
                        // Index i doubles as the notification id, so a later pass that posts for
                        // the same position replaces the earlier notification.
                        for (int i = 0; i <= massageList.size() - 1; i++) {
                            dbCode = massageList.get(i).getCode();
                            Log.e("dbCode", String.valueOf(dbCode));
                            // Records with code 0 are skipped and send no request.
                            if (dbCode != 0) {
                                // The four fields are written into the shared static
                                // httpPostJson.json object before each request, and the same keys
                                // are overwritten for every record.
                                httpPostJson.json.put("certificate", sha512certif);
                                httpPostJson.json.put("username", username);
                                httpPostJson.json.put("hardware", device);
                                httpPostJson.json.put("numbers", dbCode);
                                jObjanswer = httpPostJson.httpPostJson(Urlanswer);
                                r = jObjanswer.getString("Status1");
                                // If the AnswerText key is missing, getString throws a
                                // JSONException, which ends the rest of this pass at the catch
                                // below.
                                if (r.equals("1") && jObjanswer.getString("AnswerText") != null) {
                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Intent intmassage = new Intent(this, massage.class);
                                    intmassage.putExtra("IsAnswer", true);
                                    // The current millisecond time, cast to int, is the request
                                    // code, so notifications made in different milliseconds get
                                    // separate PendingIntents.
                                    PendingIntent pIntent = PendingIntent.getActivity(this,
                                            (int) System.currentTimeMillis(), intmassage, 0);
                                    Notification n = new Notification.Builder(this)
                                            .setContentTitle("مرکز ملی پاسخگویی").setContentText
                                                    ("به پیامک شما پاسخ داده ایم")
                                            .setSmallIcon(R.drawable.notif)
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true)
                                            .setSound(alarmSound).build();
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    notificationManager.notify(i, n);
                                }
                            }
                        }
                    }
                    emailList = (ArrayList<MassageClass>) db.getMassageList(Email_TABLE);
                    if (emailList.size() != 0) {
                        Log.e("Notif2", "Notif");

                        // Example: with 3 stored messages, the e-mail at i=0 gets notification id
                        // 3 and the one at i=2 gets id 5.
                        for (int i = 0; i <= emailList.size() - 1; i++) {
                            dbCodeE = emailList.get(i).getCode();
                            Log.e("dbCodeE", String.valueOf(dbCodeE));
                            if (dbCodeE != 0) {
                                httpPostJson.json.put("certificate", sha512certif);
                                httpPostJson.json.put("username", username);
                                httpPostJson.json.put("hardware", device);
                                httpPostJson.json.put("numbers", dbCodeE);
                                jObjanswerE = httpPostJson.httpPostJson(Urlanswer);
                                rE = jObjanswerE.getString("Status1");
                                if (rE.equals("1") && jObjanswerE.getString("AnswerText") != null) {
                                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Intent intemail = new Intent(this, email.class);
                                    intemail.putExtra("IsAnswer", true);
                                    PendingIntent pIntent = PendingIntent.getActivity(this,
                                            (int) System.currentTimeMillis(), intemail, 0);
                                    Notification n = new Notification.Builder(this)
                                            .setContentTitle("مرکز ملی پاسخگویی").setContentText
                                                    ("به ایمیل شما پاسخ داده ایم")
                                            .setSmallIcon(R.drawable.notif)
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true)
                                            .setSound(alarmSound).build();
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    // Emails are numbered after the messages, so neither replaces the other.
                                    notificationManager.notify(massageList.size() + i, n);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Any exception ends only the current pass, and the do-while resumes with the next
                // hour's sleep; an interrupt during the sleep is caught the same way and does not
                // stop the loop.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } while (true);


    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The flag is raised only through this start path.
        STATUS_NOTIF = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        STATUS_NOTIF = false;
    }

}
