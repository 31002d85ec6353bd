/*
 * Turns ASCII digits into Persian digits and leaves every other character untouched.
 */
package ir.evrimex.app.function;

public class FormatHelper {

    /** Replaces the digits 0-9 with the Persian digits ۰-۹. */
    public static String toPersianNumber(String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            // Persian digits are consecutive code points, so '7' becomes '۰' plus 7, which is '۷'.
            if (c >= '0' && c <= '9')
                out.setCharAt(i, (char) ('۰' + (c - '0')));
        }
        return out.toString();
    }
}
