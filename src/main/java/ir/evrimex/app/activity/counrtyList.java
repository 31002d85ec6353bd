/*
 * Shows a country list passed in by the caller, lets the user filter it by typing, and saves the
 * tapped country's name and digit value under fixed default keys before finishing. The caller
 * supplies two parallel arrays as extras, and the tapped text is mapped back to an index shared by
 * both.
 */
package ir.evrimex.app.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.evrimex.app.R;

public class counrtyList extends Activity {

    /**
     * The default arrays of three null entries are used only when the intent carries no extras;
     * otherwise both are replaced by the caller's arrays.
     */
    String[] name = new String[3], digit = new String[3];
    ArrayAdapter<String> adaptercountrys;
    int c;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.countrylist);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText("لیست کشورها");
        if (extras != null) {
            // name and digit must line up index by index, so digit[i] belongs to name[i].
            name = extras.getStringArray("nameANDdigit");
            digit = extras.getStringArray("digit");

        }
        EditText searchfild = findViewById(R.id.searchfild);
        ListView countryslist = findViewById(R.id.countryNamelv);
        countryslist.setTextFilterEnabled(true);
        adaptercountrys = new ArrayAdapter<String>(this, R.layout.custom_spinner, R.id.countyName, name);
        countryslist.setAdapter(adaptercountrys);

        searchfild.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adaptercountrys.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        countryslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String selected = parent.getItemAtPosition(position).toString();
                // The match runs over name because the tapped position refers to the filtered
                // adapter, not to the original array.
                for (int i = 0; i < name.length; i++) {
                    if (name[i] == selected) {//check for similarity
                        c = i;
                        break;
                    }
                }
                // The name and the digit are stored from the same index c, under selectedCountry
                // and selectedCountrydigit.
                StartActivity.setDefaults("selectedCountry", name[c], counrtyList.this);
                StartActivity.setDefaults("selectedCountrydigit", digit[c], counrtyList.this);

                finish();

            }
        });
    }
}
