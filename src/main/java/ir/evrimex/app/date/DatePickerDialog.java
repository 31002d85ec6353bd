package ir.evrimex.app.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import ir.evrimex.app.date.tool.JDF;

import java.util.Calendar;

/**
 * Picks a day of the Iranian calendar: year, month and day wheels, confirmed with a button.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** The chosen Iranian day, and the same day as a Gregorian calendar. */
        void onDateSet(int id, Calendar calendar, int year, int month, int day);
    }

    private OnDateSetListener listener;

    /** The id and the initial date are kept in the arguments, so a recreated picker keeps them. */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int id) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        // The arguments must exist before setInitialDate writes into them.
        dialog.setArguments(new Bundle());
        dialog.getArguments().putInt("id", id);
        JDF today = new JDF();
        dialog.setInitialDate(today.getIranianYear(), today.getIranianMonth(), today.getIranianDay());
        return dialog;
    }

    public void setInitialDate(int year, int month, int day) {
        getArguments().putIntArray("date", new int[]{year, month, day});
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // recreated with its screen, the picker reports to the screen that hosts it
        if (listener == null)
            listener = (OnDateSetListener) getActivity();
        // Passed back unchanged, so one listener can tell several pickers apart.
        final int id = getArguments().getInt("id");
        int[] date = getArguments().getIntArray("date");
        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        // The year wheel runs from 1300 to the current Iranian year.
        final NumberPicker yearWheel = wheel(wheels, 1300, new JDF().getIranianYear(), date[0]);
        final NumberPicker monthWheel = wheel(wheels, 1, 12, date[1]);
        // The day wheel always offers 1 to 31. The day is cut to the month's length only on
        // confirm.
        final NumberPicker dayWheel = wheel(wheels, 1, 31, date[2]);
        return new AlertDialog.Builder(getActivity()).setView(wheels)
                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int y = yearWheel.getValue(), m = monthWheel.getValue();
                        // For example, 31 in month 7 becomes 30, and 31 in month 12 of a common
                        // year becomes 29.
                        int d = Math.min(dayWheel.getValue(), monthLength(y, m));
                        listener.onDateSet(id, JDF.toGregorian(y, m, d), y, m, d);
                    }
                })
                .setNegativeButton("انصراف", null)
                .create();
    }

    private NumberPicker wheel(LinearLayout parent, int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(getActivity());
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        parent.addView(wheel);
        return wheel;
    }

    /** Months 1-6 have 31 days, 7-11 have 30, and the last has 30 only in a leap year. */
    static int monthLength(int year, int month) {
        if (month <= 6)
            return 31;
        if (month < 12)
            return 30;
        // In a common year the 30th of month 12 converts to day 1 of the next year's month 1. Its
        // day is then 1, not 30, so the month has 29 days.
        return new JDF(JDF.toGregorian(year, 12, 30)).getIranianDay() == 30 ? 30 : 29;
    }
}
