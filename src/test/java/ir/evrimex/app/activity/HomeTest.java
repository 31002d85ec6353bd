/*
 * Checks what hangs off the home screen: that every home button starts its screen and a relaunch
 * from the splash returns to home, that the version check opens the update screen, posts a
 * notification or stays quiet depending on what Backend.setVersion sets, that two list adapters
 * render their rows, and that the two Firebase services are declared in the manifest and can be
 * created. The version test restores Backend's version in a finally block, because Backend's state
 * is shared by tests that run after it.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.Backend;
import ir.evrimex.app.R;
import ir.evrimex.app.adapter.LazyAdapterS;
import ir.evrimex.app.adapter.spinnerAdapter;
import ir.evrimex.app.item.SCADUAL;
import ir.evrimex.app.service.MyFirebaseInstanceIDService;
import ir.evrimex.app.service.MyFirebaseMessagingService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeOpensEveryScreen_andTheSplashReopensIt() throws Exception {
        mainHome home = home("9120000501");
        // Finishing the profile stores "h" as the start page, which is what sends a later launch
        // from the splash straight to home.
        assertEquals("h", StartActivity.getDefaults("startpage", home));
        // buttons and screens are parallel by index: tapping buttons[i] must start screens.get(i).
        int[] buttons = {R.id.sms, R.id.email, R.id.chat, R.id.archive, R.id.webchat, R.id.profile};
        List<Class<? extends Activity>> screens = Arrays.asList(massage.class, email.class, depList.class,
                chat_archive.class, chat2.class, profile_info.class);
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            next(home, screens.get(i));
        }
        // The splash must lead to mainHome, otherwise next fails on the class name.
        launch(mainHome.class);
    }

    @Test
    public void theVersionCheckOpensUpdateWhenObsolete_notifiesWhenNewer_andIsQuietWhenEqual() throws Exception {
        Backend.start();
        try {
            // With (2, 2) the check treats the installed app as obsolete: it opens the update
            // screen and finishes home.
            Backend.setVersion(2, 2);
            mainHome home = home("9120000502");
            update update = next(home, update.class);
            assertTrue(home.isFinishing());
            update.findViewById(R.id.download).performClick();
            Intent download = shadowOf(update).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://service.example/app.apk", download.getDataString());

            NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            // With (2, 1) a newer version is only announced, as notification id 1 with the
            // new-version title and update text.
            Backend.setVersion(2, 1);
            launch(mainHome.class);
            waitFor(() -> shadowOf(notifications).size() == 1);
            Notification posted = shadowOf(notifications).getNotification(1);
            assertEquals(home.getString(R.string.new_version), shadowOf(posted).getContentTitle());
            assertEquals(home.getString(R.string.update), shadowOf(posted).getContentText());

            Backend.setVersion(1, 1);
            mainHome quiet = launch(mainHome.class);
            // version.getVersion returning "OK" marks the check as finished. Only then can the
            // notification count and the absence of a started screen show that nothing happened.
            waitFor(() -> "OK".equals(version.getVersion(quiet)));
            assertEquals(1, shadowOf(notifications).size());
            assertNull(shadowOf(quiet).getNextStartedActivity());
        } finally {
            Backend.setVersion(1, 1);
        }
    }

    @Test
    public void theScheduleAndSpinnerAdaptersShowTheirRows() {
        // A bare Activity serves as the context, so the adapters are tested without any app
        // screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SCADUAL row = new SCADUAL();
        row.setUName("کارشناس احکام");
        row.setBTime("08:00");
        row.setETime("12:00");
        LinearLayout parent = new LinearLayout(activity);
        // The blank first row still counts, but only row 1 is rendered. Its three text views are
        // joined with spaces for a single comparison.
        LazyAdapterS schedule = new LazyAdapterS(activity, Arrays.asList(new SCADUAL(), row));
        assertEquals(2, schedule.getCount());
        View shown = schedule.getView(1, null, parent);
        assertEquals("کارشناس احکام 08:00 12:00", ((TextView) shown.findViewById(R.id.name)).getText() + " "
                + ((TextView) shown.findViewById(R.id.Bdate)).getText() + " " + ((TextView) shown.findViewById(R.id.Edate)).getText());

        // Spinner rows show the names by position, so position 1 shows "iraq". The codes array
        // runs parallel to the names.
        spinnerAdapter countries = new spinnerAdapter(activity, new String[]{"iran", "iraq"}, new Integer[]{98, 964});
        assertEquals("iraq", ((TextView) countries.getView(1, null, parent)).getText().toString());
    }

    @Test
    public void theFirebaseServicesAreDeclaredAndStart() {
        Context app = RuntimeEnvironment.getApplication();
        // Pairs an intent action with the service expected to handle it. Each query is limited to
        // this app's package, and the first match must be that class.
        String[][] services = {{"com.google.firebase.INSTANCE_ID_EVENT", MyFirebaseInstanceIDService.class.getName()},
                {"com.google.firebase.MESSAGING_EVENT", MyFirebaseMessagingService.class.getName()}};
        for (String[] service : services) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(service[0]).setPackage(app.getPackageName()), 0);
            assertEquals(service[1], found.get(0).serviceInfo.name);
        }
        // Creating and destroying each service checks that its lifecycle runs under Robolectric
        // without throwing.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().destroy();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().destroy();
    }
}
