/*
 * Covers sign-in: a password reset through forgotpass and confirm, a later login with the new
 * password on a cleared install, and the web chat that loads with the session token. It also
 * checks the refusals of the login and forgot screens on empty, wrong or unknown input. Tokens and
 * the start page are read back with StartActivity.getDefaults, and Backend supplies the reset code
 * and rejects the wrong one.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import backend.Backend;
import ir.evrimex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aForgottenPasswordIsReset_thenLogsInAfterARestart_andTheWebChatOpensWithTheToken() throws Exception {
        login login = launch(login.class);
        // Registering moves forward from login, so comeBackTo resumes the login screen before its
        // forgot button is used.
        register(login, "9120000201");
        comeBackTo(login);
        login.findViewById(R.id.forgot).performClick();
        forgotpass forgot = next(login, forgotpass.class);
        type(forgot, R.id.username, "9120000201");
        forgot.findViewById(R.id.login).performClick();
        confirm confirm = next(forgot, confirm.class);
        String code = Backend.resetCode("9120000201");
        // Picks a code sure to differ from the real one: if Backend's code is "11111" it types
        // "22222", otherwise "11111".
        type(confirm, R.id.code, code.equals("11111") ? "22222" : "11111");
        type(confirm, R.id.password, "secret-1");
        confirm.findViewById(R.id.send).performClick();
        // The refusal snackbar carries the server's error list after a line break.
        waitForSnackbar(confirm, "تغییر رمز عبور انجام نشد\n[\"کد بازیابی نادرست است\"]");
        type(confirm, R.id.code, code);
        confirm.findViewById(R.id.send).performClick();
        // The correct code logs in straight to home and stores the "h" start page.
        mainHome home = next(confirm, mainHome.class);
        assertEquals("h", StartActivity.getDefaults("startpage", home));
        String firstToken = StartActivity.getDefaults("token", home);

        // a restart on a fresh install: the password logs in
        PreferenceManager.getDefaultSharedPreferences(home).edit().clear().commit();
        login again = launch(login.class);
        type(again, R.id.phone, "9120000201");
        type(again, R.id.password, "secret-1");
        again.findViewById(R.id.login).performClick();
        home = next(again, mainHome.class);
        String token = StartActivity.getDefaults("token", home);
        // A new login must issue a token different from the one the reset gave.
        assertFalse(token.equals(firstToken));
        assertEquals("h", StartActivity.getDefaults("startpage", home));
        // this install has no profile yet, so e-mail asks for one first
        home.findViewById(R.id.email).performClick();
        email mail = next(home, email.class);
        type(mail, R.id.editText1, "سوال");
        mail.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(mail, "پروفایل را تکمیل کنید سپس دوباره امتحان کنید");

        home.findViewById(R.id.webchat).performClick();
        chat2 web = next(home, chat2.class);
        // The web chat loads its address with the current token as a query parameter.
        assertEquals("http://chat.service.example:8000/chat?token=" + token, shadowOf((WebView) web.findViewById(R.id.chat)).getLastLoadedUrl());
        // The first back press is cancelled with dialog_down and keeps the screen. The second is
        // confirmed with dialog_up and finishes it.
        web.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_down).performClick();
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertEquals("آیا میخواهید به چت پایان دهید؟", text(ShadowDialog.getLatestDialog(), R.id.dialog_matn));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_up).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsBeforeAskingAndShowsTheCentresRefusal_andItsButtonsOpenTheirScreens() throws Exception {
        login login = launch(login.class);
        login.findViewById(R.id.login).performClick();
        // An empty phone is flagged on its field first, and after a phone is typed the empty
        // password is flagged.
        assertEquals("پر کردن این فیلد الزامی است", ((EditText) login.findViewById(R.id.phone)).getError());
        type(login, R.id.phone, "9120000299");
        login.findViewById(R.id.login).performClick();
        assertEquals("پر کردن این فیلد الزامی است", ((EditText) login.findViewById(R.id.password)).getError());
        // No dialog appears while a field is still empty.
        assertNull(ShadowDialog.getLatestDialog());
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        waitForSnackbar(login, "شماره یا رمز عبور نادرست است");
        // A refused login stores no token.
        assertNull(StartActivity.getDefaults("token", login));

        // After a refusal, the login screen's register and forgot buttons still start their
        // screens.
        login.findViewById(R.id.register).performClick();
        next(login, MainActivity.class);
        login.findViewById(R.id.forgot).performClick();
        next(login, forgotpass.class);
    }

    @Test
    public void forgotRefusesAnEmptyOrUnknownPhone() throws Exception {
        login login = launch(login.class);
        login.findViewById(R.id.forgot).performClick();
        forgotpass forgot = next(login, forgotpass.class);
        forgot.findViewById(R.id.login).performClick();
        assertEquals("پر کردن این فیلد الزامی است", ((EditText) forgot.findViewById(R.id.username)).getError());
        type(forgot, R.id.username, "9129999999");
        forgot.findViewById(R.id.login).performClick();
        // A phone Backend does not know is refused by snackbar, starts no screen and stores no
        // "phone" preference.
        waitForSnackbar(forgot, "کاربری با این شماره ثبت نشده است");
        assertNull(shadowOf(forgot).peekNextStartedActivity());
        assertNull(StartActivity.getDefaults("phone", forgot));
    }
}
