/*
 * Tests the live chat with experts: openChat goes from home through the depList grid to a chat
 * screen, then the tests exchange messages, end the chat either from Backend or through the back
 * dialog, rate it, and read it back from the archive. Backend.reply and Backend.chatState play the
 * expert's side, keyed by the chatID the screen received. A pause of several seconds while the
 * screen is stopped checks that it does not poll while left. Each test registers its own mobile,
 * so the archive starts empty.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.Backend;
import ir.evrimex.app.R;
import ir.evrimex.app.date.tool.JDF;
import ir.evrimex.app.function.FormatHelper;
import ir.evrimex.app.function.show_chat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Waits for the grid to lay out three tiles in three spans, checks the chosen tile's label,
     * and waits for its icon bitmap to load at width 64 before tapping it. The expert list must
     * finish once the chat opens, and the chat is returned only after it holds a chatID.
     */
    private static chat openChat(mainHome home, int tile, String expert) {
        home.findViewById(R.id.chat).performClick();
        depList experts = next(home, depList.class);
        RecyclerView grid = (RecyclerView) experts.findViewById(R.id.myrecyclerview);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals(3, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View chosen = grid.getChildAt(tile);
        assertEquals(expert, ((TextView) chosen.findViewById(R.id.txtItem)).getText().toString());
        ImageView icon = (ImageView) chosen.findViewById(R.id.imgItem);
        waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64);
        chosen.performClick();
        chat chat = next(experts, chat.class);
        assertTrue(experts.isFinishing());
        waitFor(() -> chat.chatID != null);
        return chat;
    }

    @Test
    public void aChatWithTheSecondExpertExchangesMessages_isEndedAndRated_andKeptInTheArchive() throws Exception {
        mainHome home = home("9120000401");
        chat chat = openChat(home, 1, "کارشناس اعتقادات");
        // The second tile (index 1) is expected to carry department id "12".
        assertEquals("12", chat.IdDep);
        chat.findViewById(R.id.sendchat).performClick();
        waitForSnackbar(chat, "لطفا پیامی بنویسید");
        type(chat, R.id.editText1, "سلام");
        chat.findViewById(R.id.sendchat).performClick();
        waitFor(() -> text(chat, R.id.editText1).isEmpty());
        Backend.reply(chat.chatID, "سلام، بفرمایید");
        waitFor(() -> bubbles(chat).size() == 2);
        // Here the user's own message is on the left ("< ") and the expert's reply on the right,
        // the reverse of the question screens.
        assertEquals(Arrays.asList("< سلام", "> سلام، بفرمایید"), bubbles(chat));
        // left for another app, the chat stops asking; back on it, the reply shows
        leave(chat);
        Backend.reply(chat.chatID, "هستید؟");
        // Spends 4 s of wall time with the looper running. Because the count stays at 2 while the
        // screen is stopped, the reply sent meanwhile only appears after returnTo.
        long until = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, bubbles(chat).size());
        returnTo(chat);
        waitFor(() -> bubbles(chat).size() == 3);

        // Backend switching the chat to "polls" must make the chat open the rating screen and
        // finish. close then destroys it as the system would, and the rating screen carries the
        // same chatID.
        Backend.chatState(chat.chatID, "polls");
        ratting rating = next(chat, ratting.class);
        assertTrue(chat.isFinishing());
        close(chat);
        assertEquals(chat.chatID, rating.chatID);
        ((RatingBar) rating.findViewById(R.id.rating)).setRating(4);
        rating.findViewById(R.id.send).performClick();
        waitFor(rating::isFinishing);
        assertEquals(4, Backend.rating(chat.chatID));

        home.findViewById(R.id.archive).performClick();
        chat_archive archive = next(home, chat_archive.class);
        // With one chat archived, the empty-archive notice is hidden.
        assertEquals(View.INVISIBLE, archive.findViewById(R.id.noArchive).getVisibility());
        ListView chats = (ListView) archive.findViewById(R.id.countryNamelv);
        JDF today = new JDF();
        // The row reads the expert's name, a time of two Persian digits each side of the colon,
        // and today's Iranian date. The date is built from JDF without zero padding, e.g. 1403, 1,
        // 5 gives "1403/1/5", converted by FormatHelper to Persian digits.
        String day = today.getIranianYear() + "/" + today.getIranianMonth() + "/" + today.getIranianDay();
        assertTrue(((String) chats.getItemAtPosition(0)).matches("کارشناس اعتقادات , [۰-۹]{2}:[۰-۹]{2} , " + FormatHelper.toPersianNumber(day)));
        // The search filters on the expert's name: the other expert's name leaves no rows, and
        // this one's leaves one.
        type(archive, R.id.searchfild, "احکام");
        waitFor(() -> chats.getCount() == 0);
        type(archive, R.id.searchfild, "اعتقادات");
        waitFor(() -> chats.getCount() == 1);
        shadowOf(chats).performItemClick(0);
        show_chat stored = next(archive, show_chat.class);
        // The stored copy must match the bubbles still held by the destroyed chat screen's list.
        assertEquals(bubbles(chat), bubbles(stored));
    }

    @Test
    public void endingAChatAsksFirst_andAnEmptyArchiveSaysSo() throws Exception {
        mainHome home = home("9120000402");
        home.findViewById(R.id.archive).performClick();
        chat_archive archive = next(home, chat_archive.class);
        // A fresh account's archive shows the empty notice as visible.
        assertEquals(View.VISIBLE, archive.findViewById(R.id.noArchive).getVisibility());

        chat chat = openChat(home, 0, "کارشناس احکام");
        // Back does not leave at once but asks in a dialog. dialog_down dismisses it and keeps the
        // chat open, while the menu's back item followed by dialog_up ends the chat and sets its
        // state to "polls".
        chat.onBackPressed();
        assertEquals("آیا میخواهید به چت پایان دهید؟", text(ShadowDialog.getLatestDialog(), R.id.dialog_matn));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_down).performClick();
        assertFalse(chat.isFinishing());
        shadowOf(chat).clickMenuItem(R.id.back);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_up).performClick();
        waitFor(chat::isFinishing);
        close(chat);
        assertEquals("polls", Backend.chatState(chat.chatID));
    }
}
