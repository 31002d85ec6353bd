/*
 * Fetches a list of experts from a web service and shows them as a three-column staggered grid of
 * DEP items through LazyAdapter. connect sets two request fields on httpPostJson's shared json
 * object, posts on a worker thread, and hands the "result" array to the main thread, where each
 * entry becomes a DEP added to DEPs. onCreate and onRestart both clear DEPs before connecting, so
 * returning to the screen rebuilds the grid rather than appending to it. Failures and a missing
 * connection show an indefinite Snackbar whose action calls connect again.
 */
package ir.evrimex.app.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.adapter.LazyAdapter;
import ir.evrimex.app.function.hasConnection;
import ir.evrimex.app.function.httpPostJson;
import ir.evrimex.app.item.DEP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class depList extends AppCompatActivity {
    Toolbar toolbar;
    RelativeLayout PPrelLayout;
    JSONObject jObjdep;
    JSONArray jArraydep = null;
    RecyclerView recyclerView;
    Snackbar snackbar;
    StaggeredGridLayoutManager stagg;
    String path = "http://www.appservice.example/webservice/chat/list_users";
    /**
     * Created on the main thread during construction, so run[0] executes on the UI thread, where
     * the RecyclerView can be touched.
     */
    final Handler handler = new Handler();
    final Runnable[] run = new Runnable[3];
    int c;
    /**
     * Filled by the UI-thread runnable and handed as this same list to LazyAdapter.
     */
    List<DEP> DEPs = new ArrayList<>();
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow()
                    .getDecorView()
                    .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.dep);
        progressBar = new ProgressDialog(this);
        // Cancelable, so the user can dismiss the wait dialog before the download ends.
        progressBar.setCancelable(true);
        PPrelLayout = findViewById(R.id.VrelLayout);
        final TextView title = findViewById(R.id.title);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        title.setText("لیست کارشناسان");
        recyclerView = findViewById(R.id.myrecyclerview);
        DEPs.clear();
        connect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing first matters because connect appends to DEPs; without it, each restart would
        // show every item again.
        DEPs.clear();
        connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.back) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    void connect() {
        if (hasConnection.isConnected(this)) {

            progressBar.setMessage("لطفا منتظر بمانید...");
            progressBar.show();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Both values are put as strings on httpPostJson's static json object
                        // before the request is made.
                        httpPostJson.json.put("groupnum", "0");
                        httpPostJson.json.put("workplace", "1");

                        jObjdep = httpPostJson.httpPostJson(path);
                        // Only the array lookup happens on the worker thread; per-item parsing is
                        // left to the runnable on the UI thread.
                        jArraydep = jObjdep.getJSONArray("result");

                        run[0] = new Runnable() {

                            @Override
                            public void run() {
                                // Each entry needs name, id and icons; an entry missing one is
                                // skipped by the inner catch, and the rest are still added.
                                for (int i = 0; i < jArraydep.length(); i++) {
                                    try {
                                        JSONObject oneObject = jArraydep.getJSONObject(i);
                                        DEP dep = new DEP();
                                        dep.setTitle(oneObject.getString("name"));
                                        dep.setId(oneObject.getString("id"));
                                        dep.setImg(oneObject.getString("icons"));
                                        DEPs.add(dep);
                                        // Dismissing inside the loop closes the dialog as soon as
                                        // one item parses; with an empty array, the dismiss after
                                        // the loop closes it instead.
                                        progressBar.dismiss();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // Three spans in vertical orientation give three columns that
                                // scroll downward.
                                stagg = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(stagg);
                                // Each load sets a new adapter over DEPs, replacing the previous
                                // one.
                                LazyAdapter adapter = new LazyAdapter(depList.this, DEPs);
                                recyclerView.setAdapter(adapter);
                                progressBar.dismiss();

                            }
                        };
                        handler.post(run[0]);
                    } catch (JSONException e) {
                        progressBar.dismiss();

                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
                                .setActionTextColor(Color.RED)
                                .setAction(R.string.again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        connect();

                                    }
                                });
                        snackbar.show();
                    } catch (IOException e) {
                        progressBar.dismiss();

                        snackbar = Snackbar
                                .make(PPrelLayout, R.string.error, Snackbar.LENGTH_INDEFINITE)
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
            // With no connection, no thread or dialog starts, and the indefinite Snackbar offers a
            // retry.
            snackbar = Snackbar
                    .make(PPrelLayout, R.string.disconnect, Snackbar.LENGTH_INDEFINITE)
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
