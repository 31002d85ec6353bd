package ir.evrimex.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in its default SharedPreferences.
 */
public class StartActivity {

    /**
     * Every setting in the app goes to this one default file, so keys must not clash across
     * screens.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Saves a string setting; a null value removes it. */
    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        // commit writes to disk before it returns, unlike apply.
        editor.commit();
    }

    /** Returns the saved string, or null when it was never set. */
    public static String getDefaults(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    /**
     * Saves a number setting and blocks until it is written.
     */
    public static void setInt(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).commit();
    }

    /** Returns the saved number, or 0 when it was never set. */
    public static int getInt(String key, Context context) {
        return preferences(context).getInt(key, 0);
    }

    /** True only on the app's first run: the first call marks the run as seen. */
    public static boolean isFirst(Context context) {
        // The key is absent until the first call, so the default true marks the first run. Every
        // later call reads false.
        boolean first = preferences(context).getBoolean("isFirst", true);
        if (first)
            preferences(context).edit().putBoolean("isFirst", false).commit();
        return first;
    }
}
