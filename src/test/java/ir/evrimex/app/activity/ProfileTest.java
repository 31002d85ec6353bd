/*
 * Tests the profile screen: the Iranian-calendar birthday picker and its clamping, JDF's
 * conversions both ways against fixed days, the picture upload, the done button's checks and what
 * it saves, and the list screens opened while offline. Each test registers its own mobile through
 * Screens.register, and Backend.profile reads back what the server holds. The picker helpers find
 * the DatePickerDialog fragment through the support fragment manager and reach its NumberPicker
 * wheels. They rely on the first three wheels in layout order being year, month and day.
 */
package ir.evrimex.app.activity;

import static ir.evrimex.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import backend.Backend;
import ir.evrimex.app.R;
import ir.evrimex.app.date.DatePickerDialog;
import ir.evrimex.app.date.tool.JDF;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The main looper is idled so the fragment transaction that shows the picker has committed
     * before the picker is looked up.
     */
    private static AlertDialog openBirthday(profile_info profile) {
        profile.findViewById(R.id.birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker(profile);
    }

    /**
     * Returns the dialog of the date picker fragment. After recreate it must be called on the new
     * screen, whose fragment manager holds the restored fragment.
     */
    private static AlertDialog picker(profile_info profile) {
        return (AlertDialog) ((DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    /**
     * Collects the wheels depth-first in layout order, so index 0, 1 and 2 are the first three
     * pickers found.
     */
    private static List<NumberPicker> wheels(AlertDialog dialog) {
        List<NumberPicker> wheels = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), wheels);
        return wheels;
    }

    /**
     * Wheels are collected again for each set, so values come from the dialog as it stands. The
     * positive button confirms, and the idle lets the result reach the birthday field.
     */
    private static void choose(AlertDialog dialog, int year, int month, int day) {
        wheels(dialog).get(0).setValue(year);
        wheels(dialog).get(1).setValue(month);
        wheels(dialog).get(2).setValue(day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBirthdayPickerOpensOnTodayAndShowsTheChosenDay_clampedToTheMonth_evenAfterTheScreenTurns() throws Exception {
        profile_info profile = register("9120000102");
        AlertDialog picker = openBirthday(profile);
        JDF today = new JDF();
        List<NumberPicker> wheels = wheels(picker);
        // The picker opens on today's Iranian date as JDF computes it.
        assertEquals(today.getIranianYear() + "/" + today.getIranianMonth() + "/" + today.getIranianDay(),
                wheels.get(0).getValue() + "/" + wheels.get(1).getValue() + "/" + wheels.get(2).getValue());
        // Day 31 in month 7 comes back as 30, so the day is clamped to the month's length.
        choose(picker, 1370, 7, 31);
        assertEquals("1370/7/30", text(profile, R.id.birthday));
        // The twelfth month is clamped to 29 days in 1402 but keeps day 30 in 1403.
        choose(openBirthday(profile), 1402, 12, 30);
        assertEquals("1402/12/29", text(profile, R.id.birthday));
        choose(openBirthday(profile), 1403, 12, 30);
        assertEquals("1403/12/30", text(profile, R.id.birthday));

        // The picker is left open across the recreate. It must come back on the year last chosen,
        // 1403, and a choice made on it must land in the new screen's field.
        openBirthday(profile);
        profile_info turned = recreate(profile);
        assertEquals(1403, wheels(picker(turned)).get(0).getValue());
        choose(picker(turned), 1399, 5, 4);
        assertEquals("1399/5/4", text(turned, R.id.birthday));
    }

    /**
     * A NumberPicker's own children are not searched, so each wheel counts once.
     */
    private static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker)
            wheels.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), wheels);
    }

    @Test
    public void theIranianCalendarMatchesKnownDays() {
        // Each row holds a Gregorian year, month and day, then the matching Iranian ones. For
        // example 2025/3/20 is 1403/12/30 and the next day is 1404/1/1.
        int[][] days = {{2026, 12, 12, 1405, 9, 21}, {2024, 3, 20, 1403, 1, 1}, {2025, 3, 20, 1403, 12, 30},
                {2025, 3, 21, 1404, 1, 1}, {1991, 10, 23, 1370, 8, 1}, {2000, 2, 29, 1378, 12, 10}};
        for (int[] day : days) {
            // GregorianCalendar months start at 0, hence day[1] - 1 here and MONTH + 1 when
            // reading back.
            JDF iranian = new JDF(new GregorianCalendar(day[0], day[1] - 1, day[2]));
            assertEquals(day[3] + "/" + day[4] + "/" + day[5],
                    iranian.getIranianYear() + "/" + iranian.getIranianMonth() + "/" + iranian.getIranianDay());
            Calendar gregorian = JDF.toGregorian(day[3], day[4], day[5]);
            assertEquals(day[0] + "/" + day[1] + "/" + day[2], gregorian.get(Calendar.YEAR) + "/"
                    + (gregorian.get(Calendar.MONTH) + 1) + "/" + gregorian.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Native graphics lets the real PNG decode, so the shown bitmap has a true size and pixel
     * colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChosenPictureIsUploadedAndShownOnTheProfile() throws Exception {
        profile_info profile = register("9120000103");
        profile.findViewById(R.id.edite).performClick();
        profilepic pictures = next(profile, profilepic.class);
        pictures.findViewById(R.id.choose).performClick();
        Intent choose = shadowOf(pictures).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        // The content URI is registered to stream the app's logo bytes, and the result handed back
        // carries that URI. The upload ends with the picture screen finishing, and the saved
        // "save_pic" value must equal the server's "pic".
        Uri image = Uri.parse("content://media/external/images/media/7");
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        shadowOf(pictures.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));
        shadowOf(pictures).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(image));
        waitFor(pictures::isFinishing);
        String saved = StartActivity.getDefaults("save_pic", profile);
        assertEquals(Backend.profile("9120000103").getString("pic"), saved);

        // Back on the profile, the picture must appear as a 150-pixel-wide bitmap. Its centre
        // pixel (75, 75) must match the expected opaque colour.
        comeBackTo(profile);
        ImageView shown = (ImageView) profile.findViewById(R.id.profileImage);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 150);
        assertEquals(0xFF1565C0, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(75, 75));
    }

    @Test
    public void theListsFilter_andTheDoneButtonChecksTheFormThenSavesItAndOpensHome() throws Exception {
        profile_info profile = register("9120000104");
        // done checks the required fields in order, one snackbar at a time: name, family name,
        // referent, then city.
        tapNavigation(profile);
        waitForSnackbar(profile, "لطفا نام را وارد کنید");
        type(profile, R.id.nameProf, "علی");
        tapNavigation(profile);
        waitForSnackbar(profile, "لطفا نام خانوادگی را وارد کنید");
        type(profile, R.id.familyProf, "رضایی");
        tapNavigation(profile);
        waitForSnackbar(profile, "لطفا مرجع تقلید خود را انتخاب کنید");
        pick(profile, R.id.referent, refList.class, "نخست", "مرجع نخست");
        tapNavigation(profile);
        waitForSnackbar(profile, "لطفا شهر خود را انتخاب کنید");
        pick(profile, R.id.city, cityList.class, "فار", "فارس");
        // Picking this city stores its id "4" as "selectedCityID".
        assertEquals("4", StartActivity.getDefaults("selectedCityID", profile));
        pick(profile, R.id.jobProf, jobList.class, "ارشد", "کارشناسی ارشد");
        type(profile, R.id.Email, "ali@example.org");
        choose(openBirthday(profile), 1365, 1, 15);
        profile.findViewById(R.id.sexm).performClick();
        tapNavigation(profile);
        mainHome home = next(profile, mainHome.class);
        // held lists key and value pairs, read with i stepping by 2. The male button is saved as
        // sex "1", and the referent picked is saved as id "1".
        String[] held = {"name", "علی", "family", "رضایی", "sex", "1", "date_of_brith", "1365/1/15", "mail", "ali@example.org",
                "referent", "1", "city", "4", "job", "کارشناسی ارشد"};
        for (int i = 0; i < held.length; i += 2)
            assertEquals(held[i + 1], Backend.profile("9120000104").getString(held[i]));
        assertEquals("4", StartActivity.getDefaults("city", home));

        home.findViewById(R.id.profile).performClick();
        profile_info again = next(home, profile_info.class);
        // Name, job, birthday, e-mail and sex are checked at once. The referent and city names are
        // waited for, because they appear only later.
        waitFor(() -> "مرجع نخست".equals(text(again, R.id.referent)) && "فارس".equals(text(again, R.id.city)));
        assertEquals("علی", text(again, R.id.nameProf));
        assertEquals("کارشناسی ارشد", text(again, R.id.jobProf));
        assertEquals("1365/1/15", text(again, R.id.birthday));
        assertEquals("ali@example.org", text(again, R.id.Email));
        assertTrue(((RadioButton) again.findViewById(R.id.sexm)).isChecked());

        // opened offline, it still holds the birthday and sex that done sends back
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the reopened profile still shows the birthday and sex saved
        // earlier.
        shadowOf(network).setActiveNetworkInfo(null);
        home.findViewById(R.id.profile).performClick();
        profile_info offline = next(home, profile_info.class);
        assertEquals("1365/1/15", text(offline, R.id.birthday));
        assertTrue(((RadioButton) offline.findViewById(R.id.sexm)).isChecked());
    }

    @Test
    public void aListOpenedOfflineCanBeTypedInAndRetried_andARefusedEditKeepsTheSavedProfileAndTheScreen() throws Exception {
        profile_info profile = register("9120000105");
        type(profile, R.id.nameProf, "مریم");
        type(profile, R.id.familyProf, "کریمی");
        pick(profile, R.id.referent, refList.class, "سوم", "مرجع سوم");
        ConnectivityManager network = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        profile.findViewById(R.id.city).performClick();
        // The network is dropped after the tap but before the list opens, so the list's own load
        // meets the disconnected state and reports it.
        shadowOf(network).setActiveNetworkInfo(null);
        cityList cities = next(profile, cityList.class);
        waitForSnackbar(cities, cities.getString(R.string.disconnect));
        // The search text is typed while offline. After reconnecting, the snackbar's retry action
        // reloads, and the first row is picked.
        type(cities, R.id.searchfild, "تهر");
        shadowOf(network).setActiveNetworkInfo(connected);
        tapSnackbarAction(cities, cities.getString(R.string.again));
        ListView rows = (ListView) cities.findViewById(R.id.countryNamelv);
        waitFor(() -> rows.getAdapter() != null);
        shadowOf(rows).performItemClick(0);
        comeBackTo(profile);
        assertEquals("تهران", text(profile, R.id.city));

        // A blocked user's done is refused by snackbar and opens no screen. The typed name stays
        // unsaved locally and on the server, so both still read empty.
        Backend.block("9120000105", true);
        tapNavigation(profile);
        waitForSnackbar(profile, profile.getString(R.string.userblock));
        assertNull(shadowOf(profile).peekNextStartedActivity());
        assertEquals("", StartActivity.getDefaults("name", profile));
        assertEquals("", Backend.profile("9120000105").getString("name"));
    }
}
