package ir.evrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;
import ir.evrimex.app.activity.MainActivity;
import ir.evrimex.app.activity.Splash;
import ir.evrimex.app.activity.cityList;
import ir.evrimex.app.activity.login;
import ir.evrimex.app.activity.mainHome;
import ir.evrimex.app.activity.profile_info;
import ir.evrimex.app.activity.refList;
import ir.evrimex.app.activity.verify;
import ir.evrimex.app.function.OneComment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test helpers that move through the app's screens as a user would. */
public class Screens {
    /**
     * Holds the controllers of screens opened through open(), keyed by the activity. leave,
     * returnTo, comeBackTo, recreate and close throw a NullPointerException for any other
     * activity.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Waits up to 15 s for work on other threads, running the main looper and its clock meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while the looper clock moves only through idleFor. Each
        // pass sleeps at least 2 ms, so 15 s allows at most about 7500 passes and about 15 s of
        // looper time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets posted callbacks and due delayed work run before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            if (condition.getAsBoolean())
                return;
            try {
                // Gives background threads, such as requests to the test backend, time to
                // progress.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws an AssertionError, so returning normally means the condition held.
        fail("timed out");
    }

    /** Opens the screen that an activity started, after waiting for it to be started. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Peeking leaves the intent queued and getNextStartedActivity consumes it, so each started
        // screen is opened at most once. Only the oldest unconsumed start is checked against the
        // expected class.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Returns to a screen opened here, after the screen above it has closed. */
    public static void comeBackTo(Activity activity) {
        // Opening the next screen does not pause this one under Robolectric. It is stopped here
        // and then restarted, so its onRestart, onStart and onResume run as on a real return.
        leave(activity);
        returnTo(activity);
    }

    /** Leaves a screen for another app, as the home button does. */
    public static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    public static void returnTo(Activity activity) {
        // This is the order Android uses to bring a stopped activity back; it is only valid after
        // leave.
        controllers.get(activity).restart().start().resume();
    }

    /** Recreates a screen, as turning the device does, and returns the new one. */
    public static <T extends Activity> T recreate(T activity) {
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
        T turned = controller.recreate().get();
        controllers.put(turned, controller);
        return turned;
    }

    /** Destroys a screen that has finished, as the system would. */
    public static void close(Activity activity) {
        // A finishing activity is not destroyed on its own under Robolectric. destroy is only
        // valid after pause and stop.
        controllers.get(activity).pause().stop().destroy();
    }

    /** Starts the app on its splash, and opens the screen it leads to. */
    public static <T extends Activity> T launch(Class<T> screen) throws Exception {
        // The backend has to be up before the splash sends its first requests.
        Backend.start();
        // the device's notification sound, which the answer and chat screens play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Snackbars without animations, as with accessibility on: the support library holds a
        // snackbar queued behind another only weakly, and a garbage collection while the other
        // animates out loses it; without the animation it is shown on the looper's next pass.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Runs the splash's work scheduled within 1 s. next() then keeps idling until the splash
        // starts the expected screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(splash, screen);
    }

    /** Registers a mobile from the splash as a user would, and returns the profile screen it opens. */
    public static profile_info register(String mobile) throws Exception {
        return register(launch(login.class), mobile);
    }

    /** Registers a mobile from the login screen's register button. */
    public static profile_info register(login login, String mobile) throws Exception {
        login.findViewById(R.id.register).performClick();
        MainActivity main = next(login, MainActivity.class);
        waitFor(() -> "98".equals(text(main, R.id.digitDial)));
        type(main, R.id.phoneNum, mobile);
        tapNavigation(main);
        verify verify = next(main, verify.class);
        type(verify, R.id.verifycode, Backend.smsCode(mobile));
        tapNavigation(verify);
        return next(verify, profile_info.class);
    }

    /** Opens a list screen, searches it down to one row, picks that row, and sees it on the profile. */
    public static void pick(Activity from, int button, Class<? extends Activity> screen, String search, String row) {
        from.findViewById(button).performClick();
        Activity list = next(from, screen);
        ListView rows = (ListView) list.findViewById(R.id.countryNamelv);
        // The adapter stays null until the list's rows have loaded.
        waitFor(() -> rows.getAdapter() != null);
        type(list, R.id.searchfild, search);
        // The search must narrow the list to exactly one row, or this times out after 15 s.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(row, rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        // Picking a row finishes the list, but the return is not simulated, so comeBackTo brings
        // the screen below back to resumed.
        assertTrue(list.isFinishing());
        comeBackTo(from);
        assertEquals(row, text(from, button));
    }

    /** Registers a mobile, fills in the profile the centre needs, and returns the home screen. */
    public static mainHome home(String mobile) throws Exception {
        profile_info profile = register(mobile);
        type(profile, R.id.nameProf, "زهرا");
        type(profile, R.id.familyProf, "احمدی");
        pick(profile, R.id.referent, refList.class, "سوم", "مرجع سوم");
        pick(profile, R.id.city, cityList.class, "تهر", "تهران");
        tapNavigation(profile);
        return next(profile, mainHome.class);
    }

    /** The text of the newest snackbar on the screen, or null. */
    public static String snackbar(Activity activity) {
        // The newest snackbar is the last match in depth-first order. The result is null when none
        // is showing.
        TextView text = last(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Waits for a snackbar with this text. */
    public static void waitForSnackbar(Activity activity, String text) {
        waitFor(() -> text.equals(snackbar(activity)));
    }

    /** Taps the action of the newest snackbar, after checking its text. */
    public static void tapSnackbarAction(Activity activity, String action) {
        TextView button = last(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_action);
        assertEquals(action, button.getText().toString());
        button.performClick();
    }

    private static TextView last(View view, int id) {
        // A later matching descendant replaces an earlier match or the view itself, so the last
        // match in tree order wins.
        TextView found = view.getId() == id ? (TextView) view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = last(((ViewGroup) view).getChildAt(i), id);
                if (child != null)
                    found = child;
            }
        return found;
    }

    /** Taps the toolbar's navigation button (the screens' done button). */
    public static void tapNavigation(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child, and does nothing if the toolbar has none.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    public static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** The conversation's bubbles, "< " on the left and "> " on the right; empty ones are left out. */
    public static List<String> bubbles(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listView1);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            OneComment bubble = (OneComment) list.getItemAtPosition(i);
            // Rows whose comment is null are skipped. Every item must be a OneComment, or the cast
            // throws.
            if (bubble.getComment() != null)
                texts.add((bubble.left ? "< " : "> ") + bubble.getComment());
        }
        return texts;
    }

    public static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    public static String text(android.app.Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }
}
