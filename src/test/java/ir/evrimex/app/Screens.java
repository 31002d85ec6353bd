package ir.evrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers that move through the app's screens as a user would. */
public class Screens {
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Waits up to 15 s for work on other threads, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Opens the screen that an activity started, after waiting for it to be started. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Returns to a screen opened here, after the screen above it has closed. */
    public static void comeBackTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    /** Starts the app on its splash, and opens the screen it leads to. */
    public static <T extends Activity> T launch(Class<T> screen) throws Exception {
        Backend.start();
        Activity splash = Robolectric.buildActivity(ir.evrimex.app.activity.Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(splash, screen);
    }

    /** The text of the newest snackbar on the screen, or null. */
    public static String snackbar(Activity activity) {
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
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    public static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    public static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }
}
