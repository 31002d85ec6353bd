/*
 * Shows the locally stored chat list as a searchable list of names and opens show_chat for the
 * tapped entry. onCreate reads CHATClass records from DatabaseHandler into ChatList, copies each
 * name into the parallel array name, and backs the ListView with an ArrayAdapter over those names.
 * The search field filters that adapter. The click handler maps the tapped text back to an index
 * in name, and the ChatList entry at that index supplies the id sent in the intent. noArchive
 * becomes visible when loading throws or yields no chats.
 */
package ir.evrimex.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.evrimex.app.R;
import ir.evrimex.app.database.DatabaseHandler;
import ir.evrimex.app.function.show_chat;
import ir.evrimex.app.item.CHATClass;

import java.util.ArrayList;

public class chat_archive extends AppCompatActivity {
    DatabaseHandler db;
    Toolbar toolbar;
    ArrayAdapter<String> adapter;
    /**
     * Parallel to ChatList: name[i] is ChatList.get(i).getName(), so one index serves both.
     */
    String[] name;
    TextView noArchive;
    /**
     * Index of the last tapped chat; it keeps its previous value when no name matches.
     */
    int c;
    ArrayList<CHATClass> ChatList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout direction is forced left-to-right on API 17 and later, where this call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getWindow()
                    .getDecorView()
                    .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.chatlist);
        //toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //title
        TextView title = findViewById(R.id.title);
        title.setText("لیست گفتگوها");
        EditText searchfild = findViewById(R.id.searchfild);
        noArchive = findViewById(R.id.noArchive);
        noArchive.setVisibility(View.INVISIBLE);
        ListView namelist = findViewById(R.id.countryNamelv);
        namelist.setTextFilterEnabled(true);
        db = new DatabaseHandler(this);
        try {
            noArchive.setVisibility(View.INVISIBLE);
            Log.e("try","try");
            // The cast assumes getChatList returns an ArrayList; any failure here, including a
            // failed cast, lands in the catch below and shows noArchive.
            ChatList = (ArrayList<CHATClass>) db.getChatList();
            name = new String[ChatList.size()];
            for(int i=0;i<=ChatList.size()-1;i++) {
                name[i] = ChatList.get(i).getName();
            }
            adapter = new ArrayAdapter<String>(this,R.layout.custom_spinner,R.id.countyName,name);
            namelist.setAdapter(adapter);
        } catch (Exception e) {
            noArchive.setVisibility(View.VISIBLE);
            Log.e("catch","catch");
        }
        // An empty list loads without error, so emptiness is checked separately; if the try failed
        // before assignment, ChatList still holds its initial empty list and this also applies.
        if(ChatList.size()==0) {
            noArchive.setVisibility(View.VISIBLE);
            Log.e("catch", "catch");
        }
        searchfild.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // adapter stays null when loading failed, so typing then does nothing.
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
                // The position refers to the possibly filtered adapter, so the text is matched
                // back to name to recover the ChatList index; with names [A, B, C] filtered to
                // [C], position 0 gives C and c becomes 2.
                String selected = parent.getItemAtPosition(position).toString();
                for (int i = 0; i <= ChatList.size() - 1; i++) {
                    if (name[i] == selected) {//check for similarity
                        c = i;
                        break;
                    }
                }
                Intent chatInt = new Intent(chat_archive.this, show_chat.class);
                // Both extras come from the same index c, so the id and the name passed to
                // show_chat belong to one chat.
                chatInt.putExtra("IdDep", ChatList.get(c).getId());
                chatInt.putExtra("NameDep", name[c]);
                Log.e("depID",ChatList.get(c).getId());
                Log.e("c", String.valueOf(c));
                Log.e("selected", selected);
                startActivity(chatInt);

            }
        });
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
}
