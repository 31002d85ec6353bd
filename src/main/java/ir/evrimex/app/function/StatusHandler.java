/*
 * Turns a numeric login status into a Snackbar message on the given view, and returns true only
 * for status 8.
 */
package ir.evrimex.app.function;

import android.support.design.widget.Snackbar;
import android.view.View;

import ir.evrimex.app.R;

public class StatusHandler {

    static Snackbar snackbar;

    public static boolean Status(View view, int status) {

        // Status 1 is tested on its own, so after showing its message the chain below still runs
        // and ends with false. Statuses 4, 5 and 6 each show their own message, and any other
        // value shows nothing.
        if (status == 1)
            // Status Empty Field
            snackbar.make(view, "اطلاعات ناقص وارد شده است", Snackbar.LENGTH_INDEFINITE).show();
            // Status User Not Founded
        if (status == 4)
            snackbar.make(view, R.string.notuserfound, Snackbar.LENGTH_INDEFINITE).show();
            // Status User Blocked
        else if (status == 5)
            snackbar.make(view, R.string.userblock, Snackbar.LENGTH_INDEFINITE).show();
            // Status Expire Date
        else if (status == 6)
            snackbar.make(view, R.string.expire, Snackbar.LENGTH_INDEFINITE).show();
            // Status User Founded
        else if (status == 8)
            return true;

        return false;
    }
}
