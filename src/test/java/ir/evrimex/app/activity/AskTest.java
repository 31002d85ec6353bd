/*
 * Drives the question screens end to end under Robolectric: each test registers its own mobile
 * through Screens.home, opens the massage (SMS) or email screen from home, sends a question, and
 * checks the snackbars, the rows in the local DatabaseHandler tables and the conversation bubbles.
 * Answers are fed in through Backend under the code read from the first stored row, and the screen
 * then either fetches them on request or shows them when opened as from a notification. Each test
 * uses a distinct mobile so their accounts and stored rows stay apart.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import backend.Backend;
import ir.evrimex.app.R;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.function.NotifService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AskTest {

    /**
     * Types a question, taps send and waits for the success snackbar. It then checks that the
     * field was cleared and that the application's next started service is NotifService.
     */
    private static void send(Activity screen, String question) {
        type(screen, R.id.editText1, question);
        screen.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(screen, "پیام شما با موفقیت ارسال شد");
        assertEquals("", text(screen, R.id.editText1));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotifService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void aQuestionBySmsIsSent_answered_andKeptAfterReopening() throws Exception {
        mainHome home = home("9120000301");
        home.findViewById(R.id.sms).performClick();
        massage sms = next(home, massage.class);
        // Both refusals are checked before anything is sent: send with an empty field, then the
        // answer button before any question exists.
        sms.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(sms, "لطفا پیامی بنویسید");
        sms.findViewById(R.id.answer).performClick();
        waitForSnackbar(sms, "ابتدا پیامی بنویسید سپس پاسخ را بررسی کنید");

        send(sms, "حکم نماز مسافر چیست؟");
        sms.findViewById(R.id.answer).performClick();
        // Asking before Backend holds an answer must report that none was received.
        waitForSnackbar(sms, "پاسخی دریافت نشد");
        // The send above created the first row of "massageTable", and its code is the key Backend
        // answers under.
        int code = new DatabaseHandler(sms).getMassageList("massageTable").get(0).getCode();
        Backend.answer(code, "نماز مسافر شکسته است");
        sms.findViewById(R.id.answer).performClick();
        // The answer is expected as the third bubble, shown on the left ("< ").
        waitFor(() -> bubbles(sms).size() == 3);
        assertEquals("< نماز مسافر شکسته است", bubbles(sms).get(2));
        // The notification sound player must not be left sitting in PREPARED. The media info set
        // in Screens.launch is what lets it prepare at all under Robolectric.
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sms.mp).getState());

        home.findViewById(R.id.sms).performClick();
        // A fresh screen opened from home must show the same bubbles as the first one, so the
        // conversation is read back from storage.
        massage again = next(home, massage.class);
        assertEquals(bubbles(sms), bubbles(again));
        assertEquals("> حکم نماز مسافر چیست؟", bubbles(again).get(1));
        // Once the answer has been fetched, the stored row's code reads 0.
        assertEquals(0, new DatabaseHandler(sms).getMassageList("massageTable").get(0).getCode());
    }

    @Test
    public void anEmailsAnswerShowsAtOnceFromTheNotification_andABubbleIsShared() throws Exception {
        mainHome home = home("9120000302");
        home.findViewById(R.id.email).performClick();
        email mail = next(home, email.class);
        send(mail, "آیا روزه مسافر صحیح است؟");
        // The email screen keeps its questions in "emailTable", not "massageTable".
        int code = new DatabaseHandler(mail).getMassageList("emailTable").get(0).getCode();
        Backend.answer(code, "پاسخ کامل: http://answers.example/fatwa/12");

        // Opening email directly with IsAnswer set, as a notification would, must show the answer
        // without tapping the answer button.
        email notified = open(email.class, new Intent(RuntimeEnvironment.getApplication(), email.class).putExtra("IsAnswer", true));
        waitFor(() -> bubbles(notified).size() == 3);
        assertEquals("< پاسخ کامل: http://answers.example/fatwa/12", bubbles(notified).get(2));
        home.findViewById(R.id.email).performClick();
        assertEquals(bubbles(notified), bubbles(next(home, email.class)));

        // Tapping the question bubble (index 1) must start a share chooser carrying the question
        // text. Tapping the answer bubble (index 2) must start ACTION_VIEW whose data is the whole
        // answer text, including the words before the link.
        ListView list = (ListView) notified.findViewById(R.id.listView1);
        shadowOf(list).performItemClick(1);
        Intent chooser = shadowOf(notified).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("آیا روزه مسافر صحیح است؟", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(list).performItemClick(2);
        Intent browser = shadowOf(notified).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("پاسخ کامل: http://answers.example/fatwa/12", browser.getDataString());
    }

    @Test
    public void aBlockedOrExpiredUserIsToldWhy() throws Exception {
        mainHome home = home("9120000303");
        home.findViewById(R.id.sms).performClick();
        massage sms = next(home, massage.class);
        // Blocking comes after the screen is open, so the refusal can only come from the send
        // itself.
        Backend.block("9120000303", true);
        type(sms, R.id.editText1, "سوال");
        sms.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(sms, sms.getString(R.string.userblock));
        Backend.block("9120000303", false);
        Backend.expire("9120000303", true);
        // The typed text is still in the field from the blocked attempt, so this second tap sends
        // it again. The count below shows that neither refused send stored a row.
        sms.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(sms, sms.getString(R.string.expire));
        assertEquals(0, new DatabaseHandler(sms).getMassageList("massageTable").size());
    }
}
