/*
 * Downloads a list of cities from a web service on a background thread, shows their names in a
 * filterable list, and stores the tapped city's name and id through StartActivity.setDefaults
 * before closing. connect fills the parallel arrays name and ids from the JSON array under
 * "webservice". It then posts adapter creation to the main thread through handler. Fetch or parse
 * failures and a missing connection show a Snackbar whose action calls connect again.
 */
package ir.evrimex.app.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cityList extends Activity {
    Snackbar snackbar;
    RelativeLayout PPrelLayout;
    ArrayAdapter<String> adapter;
    JSONArray jArrayNames = null;
    String path = "http://www.appservice.example/webservice/register/city";
    /**
     * Screen title and the default keys under which the chosen city's name and id are saved.
     */
    String title = "لیست استان ها", nameKey = "selectedCity", idKey = "selectedCityID";
    JSONObject jObjNames;
    /**
     * Parallel arrays built in connect: name[i] and ids[i] come from the same JSON object.
     */
    String[] name, ids;
    int c;
    ListView namelist;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, where the adapter can be set.
     */
    final Handler handler = new Handler();
    /**
     * Holds the posted runnable; only slot 0 is used.
     */
    final Runnable[] run = new Runnable[3];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.countrylist);
        ((TextView) findViewById(R.id.title)).setText(title);
        EditText searchfild = findViewById(R.id.searchfild);
        namelist = findViewById(R.id.countryNamelv);
        namelist.setTextFilterEnabled(true);
        PPrelLayout = findViewById(R.id.rel);
        connect();
        searchfild.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // adapter is null until the download finishes, so typing before then is ignored.
                if (adapter != null)
                    adapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        namelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped text is matched back to name to find the index shared with ids, since
                // positions shift when the list is filtered.
                String selected = parent.getItemAtPosition(position).toString();
                for (int i = 0; i <= jArrayNames.length(); i++) {
                    if (name[i] == selected) {//check for similarity
                        c = i;
                        break;
                    }
                }
                // Saves the city's name and id as a pair under nameKey and idKey, then finishes
                // and returns to the previous screen.
                StartActivity.setDefaults(nameKey, name[c], cityList.this);
                StartActivity.setDefaults(idKey, ids[c], cityList.this);

                finish();
            }
        });
    }

    void connect() {
        // Without a connection no thread starts; the else branch offers a retry instead.
        if (hasConnection.isConnected(this)) {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {
                        // The request and the parsing run on this worker thread so the main thread
                        // is not blocked.
                        jObjNames = httpPostJson.httpPostJson(path);
                        jArrayNames = jObjNames.getJSONArray("webservice");
                        // Both arrays are sized to the JSON array; three objects give name and ids
                        // of length 3, filled at indexes 0 to 2.
                        name = new String[jArrayNames.length()];
                        ids = new String[jArrayNames.length()];
                        for (int i = 0; i < jArrayNames.length(); i++) {
                            JSONObject oneObject = jArrayNames.getJSONObject(i);
                            // Pulling items from the array

                            name[i] = oneObject.getString("name");
                            ids[i] = oneObject.getString("id");
                        }

                        run[0] = new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is built on the main thread only after both arrays
                                // are fully filled.
                                adapter = new ArrayAdapter<String>(cityList.this, R.layout.custom_spinner, R.id.countyName, name);
                                namelist.setAdapter(adapter);
                            }
                        };
                        handler.post(run[0]);
                    } catch (JSONException e) {
                        // A JSON error, such as a missing "webservice" key or a missing field in
                        // one object, shows the error Snackbar; its again action reruns connect,
                        // which fetches the whole list again.
                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction(R.string.again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        connect();

                                    }
                                });
                        snackbar.show();
                    } catch (IOException e) {
                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.RED)
                                .setAction(R.string.again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        connect();

                                    }
                                });
                        snackbar.show();
                    }


                }

            };
            thread.start();

        } else {
            snackbar = Snackbar
                    .make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.RED)
                    .setAction(R.string.again, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            connect();

                        }
                    });
            snackbar.show();

        }
    }
}
