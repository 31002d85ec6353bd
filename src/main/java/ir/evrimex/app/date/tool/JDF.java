/*
 * Converts between Gregorian dates and the Iranian calendar by counting days from a fixed epoch.
 * The constructor splits that count into 33-year cycles, four-year spans, years and a day of the
 * year. toGregorian rebuilds a GregorianCalendar the same way, using 400-, 100- and 4-year spans.
 */
package ir.evrimex.app.date.tool;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A day of the Iranian (solar hijri) calendar, converted from java.util.Calendar.
 */
public class JDF {
    private int year, month, day;

    /** Today. */
    public JDF() {
        this(Calendar.getInstance());
    }

    /** The Iranian day of a Gregorian date. */
    public JDF(Calendar calendar) {
        // Calendar.MONTH counts from 0, hence the +1 before indexing daysBeforeMonth.
        int gy = calendar.get(Calendar.YEAR), gm = calendar.get(Calendar.MONTH) + 1;
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // Using the next year once past February counts this year's leap day only after it has
        // happened.
        int leapYear = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + calendar.get(Calendar.DAY_OF_MONTH) + daysBeforeMonth[gm - 1];
        // 12053 days make a 33-year cycle (33 × 365 + 8), and 1461 days make four years.
        year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days. A remainder of 40 gives month 2, day 10, and 200
        // gives month 7, day 15.
        month = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        day = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
    }

    /** The Gregorian date of an Iranian day. */
    public static Calendar toGregorian(int year, int month, int day) {
        int jy = year + 1595;
        int days = -355668 + 365 * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + day
                + (month < 7 ? (month - 1) * 31 : (month - 7) * 30 + 186);
        int gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365)
                days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        Calendar calendar = new GregorianCalendar(gy, Calendar.JANUARY, 1);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
    }

    public int getIranianYear() {
        return year;
    }

    /** 1 to 12. */
    public int getIranianMonth() {
        return month;
    }

    public int getIranianDay() {
        return day;
    }
}
