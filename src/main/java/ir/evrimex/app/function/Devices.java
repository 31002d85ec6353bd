package ir.evrimex.app.function;

import android.os.Build;

public class Devices {

    /** The device's manufacturer and model. */
    public static String getDeviceName() {
        // Joined as they are, so a model that already starts with the maker repeats it.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
