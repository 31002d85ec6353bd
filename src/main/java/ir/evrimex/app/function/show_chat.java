/*
 * Shows one chat's history. The department id and name from the intent extras pick the table to
 * read and the title to show. Each stored message becomes a OneComment in a DiscussArrayAdapter,
 * followed by its answer when there is one. Both the back key and the menu's back item close the
 * screen.
 */
package ir.evrimex.app.function;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.adapter.DiscussArrayAdapter;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.item.MassageClass;

import java.util.ArrayList;

public class show_chat extends AppCompatActivity {
    DatabaseHandler db;
    ArrayList<MassageClass> massageList = new ArrayList<MassageClass>();
    String IdDep, NameDep;
    private DiscussArrayAdapter adapter;
    private ListView lv;
    TextView title;
    Toolbar toolbar;
    RelativeLayout VrelLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 17 and later the window is forced to left-to-right layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentView(R.layout.activity_show_chat);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            IdDep = extras.getString("IdDep");
            Log.e("IdDep",IdDep);
            NameDep = extras.getString("NameDep");
            Log.e("NameDep",NameDep);
        }
        db = new DatabaseHandler(this);
        // The table read is the one named by IdDep, so that extra must name an existing table with
        // the message layout.
        massageList = (ArrayList<MassageClass>) db.getMassageList(IdDep);
        toolbar = findViewById(R.id.toolbar);
        title =findViewById(R.id.title);
        // The toolbar's own title is blanked so that the separate title TextView shows the
        // department name.
        toolbar.setTitle("");
        title.setText(NameDep);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        lv = findViewById(R.id.listView1);
        VrelLayout =findViewById(R.id.rel);
        adapter = new DiscussArrayAdapter(getApplicationContext(),
                R.layout.listitem_discuss);
        lv.setAdapter(adapter);
        if(massageList.size() != 0){
            for (
                    int i = 0; i < massageList.size(); i++) {
                // Each message is added with false, and its answer, when not null, right after it
                // with true, so items keep storage order. Example: two rows where only the first
                // has an answer give three list items.
                adapter.add(new OneComment(false, massageList.get(i)
                        .getMassage()));
                if (massageList.get(i).getAnswer() != null)
                    adapter.add(new OneComment(true, massageList.get(i)
                            .getAnswer()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_back_en, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.back)
            finish();
        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
