/*
 * Drives the sign-up screens under Robolectric, from the login screen's register button through
 * country choice, mobile entry and SMS code check to the profile screen. Each test starts at login
 * and moves screen by screen with the Screens helpers, asserting on view text, snackbars and which
 * activity is started next. The SMS code is read back through Backend, so a test can enter both a
 * wrong code and the right one. The network test turns the shadow ConnectivityManager's active
 * network off and on around the app's requests.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import backend.Backend;
import ir.evrimex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void theCountryFollowsTheDialCodeOrAPickFromTheList() throws Exception {
        login login = launch(login.class);
        login.findViewById(R.id.register).performClick();
        MainActivity main = next(login, MainActivity.class);
        // The dial code is filled in after the screen opens, so the test waits for the default 98
        // before it reads the country label.
        waitFor(() -> "98".equals(text(main, R.id.digitDial)));
        assertEquals("iran(98)", text(main, R.id.countrys));
        type(main, R.id.digitDial, "964");
        assertEquals("iraq (964)", text(main, R.id.countrys));
        type(main, R.id.digitDial, "999");
        // A dial code that matches no country, here 999, puts the invalid-country message into the
        // same field in place of a name.
        assertEquals("کشور نامعتبر است", text(main, R.id.countrys));

        main.findViewById(R.id.countrys).performClick();
        counrtyList list = next(main, counrtyList.class);
        type(list, R.id.searchfild, "tur");
        ListView countries = (ListView) list.findViewById(R.id.countryNamelv);
        // The search filters the list asynchronously, and waiting for exactly one row makes row 0
        // the Turkey entry that is clicked next.
        waitFor(() -> countries.getAdapter().getCount() == 1);
        shadowOf(countries).performItemClick(0);
        assertTrue(list.isFinishing());
        comeBackTo(main);
        // Picking from the list sets both fields, so the dial code follows the chosen country just
        // as the country followed the typed dial code above.
        assertEquals("turkey (90)", text(main, R.id.countrys));
        assertEquals("90", text(main, R.id.digitDial));
    }

    @Test
    public void aMobileIsRegisteredAndItsSmsCodeVerified() throws Exception {
        login login = launch(login.class);
        login.findViewById(R.id.register).performClick();
        MainActivity main = next(login, MainActivity.class);
        waitFor(() -> "98".equals(text(main, R.id.digitDial)));
        tapNavigation(main);
        // With the phone field still empty, moving on gives this snackbar before any verify screen
        // is opened.
        waitForSnackbar(main, "شماره تلفن را وارد کنید");

        type(main, R.id.phoneNum, "9120000001");
        tapNavigation(main);
        verify verify = next(main, verify.class);
        tapNavigation(verify);
        waitForSnackbar(verify, "لطفا رمز را وارد کنید");
        String code = Backend.smsCode("9120000001");
        // The wrong code is picked to differ from the real one: if the SMS code happens to be
        // 11111, 22222 is typed, and otherwise 11111.
        type(verify, R.id.verifycode, code.equals("11111") ? "22222" : "11111");
        tapNavigation(verify);
        waitForSnackbar(verify, "رمز را اشتباه وارد کردید");

        type(verify, R.id.verifycode, code);
        tapNavigation(verify);
        profile_info profile = next(verify, profile_info.class);
        // For a newly verified mobile the saved name is empty, username holds the mobile itself,
        // and a certificate has been stored.
        assertEquals("", StartActivity.getDefaults("name", profile));
        assertEquals("9120000001", StartActivity.getDefaults("username", profile));
        assertNotNull(StartActivity.getDefaults("certificate", profile));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void withoutANetworkBothScreensOfferARetry_andVerifyGoesBack() throws Exception {
        login login = launch(login.class);
        ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be restored before the retry.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        login.findViewById(R.id.register).performClick();
        MainActivity main = next(login, MainActivity.class);
        waitForSnackbar(main, main.getString(R.string.disconnect));
        shadowOf(network).setActiveNetworkInfo(connected);
        // With the network back, the snackbar's retry action loads the screen again, which the
        // default dial code then shows.
        tapSnackbarAction(main, main.getString(R.string.again));
        waitFor(() -> "98".equals(text(main, R.id.digitDial)));

        type(main, R.id.phoneNum, "9120000002");
        tapNavigation(main);
        verify verify = next(main, verify.class);
        shadowOf(network).setActiveNetworkInfo(null);
        type(verify, R.id.verifycode, "12345");
        tapNavigation(verify);
        waitForSnackbar(verify, verify.getString(R.string.disconnect));
        // The retry label is read from the snackbar's action button through the design support
        // library's id.
        assertEquals(verify.getString(R.string.again), text(verify, android.support.design.R.id.snackbar_action));

        // The back menu item leads to MainActivity and finishes verify.
        shadowOf(verify).clickMenuItem(R.id.back);
        next(verify, MainActivity.class);
        assertTrue(verify.isFinishing());
    }
}
