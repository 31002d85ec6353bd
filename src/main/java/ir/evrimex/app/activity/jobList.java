/*
 * Shows a fixed list of eight strings that the search field filters as the user types. A tap looks
 * the chosen text up in name, stores that entry under the "selectedjob" default and closes the
 * screen.
 */
package ir.evrimex.app.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;

public class jobList extends Activity {
    /**
     * Index in name of the last picked entry, found by the lookup in the click handler.
     */
    int c;
    String[] name;
    ArrayAdapter<String> adapter;
    ListView namelist;
    Snackbar snackbar;
    RelativeLayout PPrelLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.countrylist);
        TextView title = findViewById(R.id.title);
        title.setText("لیست تحصیلات");
        EditText searchfild = findViewById(R.id.searchfild);
        namelist = findViewById(R.id.countryNamelv);
        namelist.setTextFilterEnabled(true);
        PPrelLayout = findViewById(R.id.rel) ;
        name=new String[]{"کم سواد","سیکل","دیپلم","فوق دیپلم","کارشناسی",
                "کارشناسی ارشد","دکترا","حوزوی"};



        // Reuses the country list layout and row view; filtering runs over these eight strings
        // only.
        adapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, R.id.countyName, name);
        namelist.setAdapter(adapter);

        searchfild.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke re-filters with the whole field text, so the list narrows as
                // letters are added and widens again when they are removed.
                adapter.getFilter().filter(s.toString());
            }
        });
        namelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped text comes from the filtered adapter, so position alone need not
                // match name; after filtering to one entry, position 0 may be name[4]. Hence the
                // search back into name.
                String selected = parent.getItemAtPosition(position).toString();
                for (int i = 0; i <= name.length; i++) {
                    if (name[i] == selected) {
                        c = i;
                        break;
                    }
                }
                // The picked entry is saved under "selectedjob", and the screen then closes.
                StartActivity.setDefaults("selectedjob",name[c], jobList.this);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
