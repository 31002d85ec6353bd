/*
 * Checks which screen Splash opens once its delay has passed, given the "startpage" value that
 * StartActivity keeps. afterSplash builds a new Splash on each call, so each pass reads the value
 * as it stands at that moment.
 */
package ir.evrimex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Running the main looper for one second lets the splash's delayed work fire. The helper then
     * asserts that the splash finished and returns the intent it started, which is null if it
     * started none.
     */
    private static Intent afterSplash() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aFreshInstallOpensLogin() {
        assertEquals(login.class.getName(), afterSplash().getComponent().getClassName());
        // A fresh install opens login and also saves "m" as the start page.
        assertEquals("m", StartActivity.getDefaults("startpage", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSavedStartPageOpensItsOwnScreen() {
        StartActivity.isFirst(RuntimeEnvironment.getApplication());
        // Each pair maps a saved start-page key to the activity Splash should open for it.
        String[][] pages = {{"m", login.class.getName()}, {"v", verify.class.getName()},
                {"p", profile_info.class.getName()}, {"h", mainHome.class.getName()}, {"u", update.class.getName()}};
        for (String[] page : pages) {
            StartActivity.setDefaults("startpage", page[0], RuntimeEnvironment.getApplication());
            assertEquals(page[1], afterSplash().getComponent().getClassName());
        }
        // An unknown key such as "x" still finishes the splash but starts nothing.
        StartActivity.setDefaults("startpage", "x", RuntimeEnvironment.getApplication());
        assertNull(afterSplash());
    }
}
