/*
 * Shows the settings for one command word, picked by the "user" index in the launching intent. The
 * word is read from "MyPref" under that index plus "p", and it is used both as the toolbar title
 * and at the head of each example command. Seven rows go to SettingAdapter together with the
 * index: the first six carry switches and the seventh shows the stored delay. Tapping the seventh
 * row opens a number dialog; its OK stores the minutes and rebuilds that row in the shared
 * settings list, so the list, the adapter and the user field must all be set in onCreate before
 * any tap.
 */
package com.gardario.volumeontext;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private SettingAdapter mSettingAdapter;
    ArrayList<Setting> settings = new ArrayList<>();
    int user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        // The settings screen is laid out like the task word list: a toolbar over a list.
        setContentView(R.layout.activity_users);
        // A missing extra falls back to index 0, so the screen then reads and writes the first
        // word's keys.
        user = getIntent().getIntExtra("user", 0);
        // With no word stored, the title is empty and every example command starts with a space.
        String word = pref.getString(user + "p", "");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(word);
        setSupportActionBar(toolbar);
        // In the order of SettingAdapter's positions: r, me, s, q, c, y, then the delay d.
        settings.add(new Setting("Set ring volume", word + " volume ring 50", true));
        settings.add(new Setting("Set music volume", word + " volume music 50", true));
        settings.add(new Setting("Play a song by title", word + " music song title", true));
        settings.add(new Setting("Queue songs", word + " music q song title", true));
        settings.add(new Setting("Control the music player", word + " music play, pause, next or previous", true));
        settings.add(new Setting("Open a YouTube video", word + " yt video link", true));
        // This row ends up at position 6, the index that both the click handler and the dialog
        // hard-code.
        settings.add(delaySetting(pref));
        mSettingAdapter = new SettingAdapter(this, settings, user);
        ListView listView = (ListView) findViewById(R.id.Listview_Users);
        listView.setAdapter(mSettingAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the delay row reacts to a tap.
                if (position == 6) {
                    buildDelay();
                }
            }
        });
    }
    public Setting delaySetting(SharedPreferences pref) {
        // A delay that was never set reads as 0 and is shown as "0 minutes".
        return new Setting("Delay between commands", pref.getInt(user + "d", 0) + " minutes", false);
    }
    public void buildDelay(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Minutes between commands");
        final EditText minutes = new EditText(this);
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(minutes);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String delay = minutes.getText().toString();
                // An empty answer leaves the stored delay as it was.
                if (delay.length()>0){
                    SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                    pref.edit().putInt(user + "d", Integer.parseInt(delay)).commit();
                    // Row 6 is replaced by a fresh Setting built from the new value, so 15 becomes
                    // "15 minutes"; notifyDataSetChanged makes the list redraw it.
                    settings.set(6, delaySetting(pref));
                    mSettingAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.show();
    }
}
