/*
 * Shows the given names in a spinner with the custom_spinner layout, and stores a parallel digit
 * array next to them.
 */
package ir.evrimex.app.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import ir.evrimex.app.R;

public class spinnerAdapter extends ArrayAdapter<String> {
    /**
     * The field is static, so all instances share it and each new adapter replaces it.
     */
    private static Activity context;
    private final String[] countryname;
    private final Integer[] countrydigit;

    public spinnerAdapter(Activity contex, String[] countryname, Integer[] countrydigit) {
        super(contex, R.layout.custom_spinner, countryname);
        this.context = contex;
        this.countryname = countryname;
        this.countrydigit = countrydigit;
    }

}
