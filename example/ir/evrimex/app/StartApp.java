/*
 * Runs the app under Robolectric after Backend.start(). The Splash activity is built and resumed,
 * and the paused main looper is advanced one second so the splash can start its next screen. That
 * screen is then built from the Intent the splash sent. Its visible texts are printed depth-first,
 * and its window is drawn into a bitmap saved as a PNG.
 */
package ir.evrimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import ir.evrimex.app.activity.Splash;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would, against the stand-in backend: the splash, then the screen
 * it opens, whose visible texts are printed and whose picture is written to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Only tasks due within this second run. If the splash waits longer, no Intent has been
        // started yet, next is null, and reading its component below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the splash's Intent lets the screen read the same extras it would get on a
        // device.
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = opened.getWindow().getDecorView();
        System.out.println("The screen that opened: " + screen.getSimpleName());
        print(decor);
        // The window must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Its picture: target/start.png");
    }

    /**
     * A view that is not VISIBLE is skipped together with its children, since the recursion never
     * reaches them. An empty text falls back to the hint.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
