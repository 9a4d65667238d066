/*
 * Lists TaskWords and lets the user add, delete, enable or disable them. Each TaskWord is a user
 * slot in the shared preferences: "count" holds the number of slots, slot i keeps its word under
 * "ip" and its flags under keys with other suffixes, and the word itself maps back to i. List
 * positions equal slot indices, so a click opens MainActivity for that user. Deletion shifts later
 * slots down to keep indices contiguous from 0.
 */
package com.gardario.volumeontext;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class Users extends AppCompatActivity {
    private UserAdapter mUserAdapter;
    ArrayList<String> users = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Task Words");
        setSupportActionBar(toolbar);
        mUserAdapter = new UserAdapter(this, users);


        // The flag is cleared right after the dialog is shown, so it appears only on the first
        // launch even if dismissed.
        if (pref.getBoolean("my_first_time", true)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enter a new TaskWord");
            View view = getLayoutInflater().inflate(R.layout.user_alertbox, null);
            builder.setView(view);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditText pass = (EditText) ((AlertDialog)dialog).findViewById(R.id.password);
                    String password = pass.getText().toString();
                    if (password.length()>0){
                        newUser(password);
                    }
                }
            });
            builder.show();
            pref.edit().putBoolean("my_first_time", false).commit();




        }
        ListView listView = (ListView) findViewById(R.id.Listview_Users);
        listView.setAdapter(mUserAdapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                Intent intent = new Intent(Users.this, MainActivity.class);
                // Passing the position as the user index relies on buildUserArray listing slots in
                // index order.
                intent.putExtra("user", position);
                startActivity(intent);
            }
        });
        buildUserArray();
        mUserAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code passed back with the permission result.
                int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 69;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECEIVE_SMS},
                        MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
                // MY_PERMISSIONS_REQUEST_RECEIVE_SMS is an
                // app-defined int constant.
            }
        }




    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_newuser) {

            buildNewUser();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    public void buildNewUser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter a new TaskWord");
        View view = getLayoutInflater().inflate(R.layout.user_alertbox, null);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText pass = (EditText) ((AlertDialog)dialog).findViewById(R.id.password);
                String password = pass.getText().toString();
                if (password.length()>0){
                    newUser(password);
                }
            }
        });
        builder.show();
    }
    /**
     * Appends a slot at index count: e.g. with count 2 the word gets slot 2 and count becomes 3. A
     * word that already exists gets its reverse mapping pointed at the new slot.
     */
    public void newUser(String password){
        SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        int curr = pref.getInt("count", 0);
        pref.edit().putInt("count", curr+1).commit();
        pref.edit().putInt(password, curr).apply();
        pref.edit().putString(curr+"p", password).apply();
        pref.edit().putBoolean(curr+"b", true).apply();
        buildUserArray();
        mUserAdapter.notifyDataSetChanged();

    }
    /**
     * Rebuilds the list from slots 0 to count-1, so position i always shows slot i.
     */
    public void buildUserArray(){
        SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        users.clear();
        int counter = pref.getInt("count", 0);
        int i = 0;
        while (i < counter){
            users.add(pref.getString(i+"p", ""));
            i++;

        }
    }
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.Listview_Users) {
            SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(pref.getString(acmi.position + "p", ""));
            menu.add(Menu.NONE, 0, 0, "Delete");
            // Only the option that changes the current state is offered: item id 1 disables, item
            // id 2 enables.
            if (pref.getBoolean(acmi.position + "b", false)) {
                menu.add(Menu.NONE, 1, 1, "Disable");
            } else {
                menu.add(Menu.NONE, 2, 1, "Enable");
            }
        }
    }
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == 0) {
            DeleteUser(info.position);
        } else if(menuItemIndex == 1){
            DisableUser(info.position);
        }else {
            EnableUser(info.position);
        }
        return true;
    }
    /**
     * Removes the slot's word mapping and flags, then copies every later slot down by one and
     * clears the vacated last slot. E.g. with count 3, deleting slot 0 moves slots 1 and 2 to 0
     * and 1, clears slot 2 and sets count to 2. Deleting the last slot skips the loop, and the
     * final clearing removes that same slot.
     */
    public void DeleteUser(int user){
        SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        String password = pref.getString(user+"p", "");
        pref.edit().remove(password).commit();
        pref.edit().remove(user+"p").apply();
        pref.edit().remove(user+"me").apply();
        pref.edit().remove(user+"r").apply();
        pref.edit().remove(user+"c").apply();
        pref.edit().remove(user+"s").apply();
        pref.edit().remove(user+"y").apply();
        pref.edit().remove(user+"d").apply();
        pref.edit().remove(user+"q").apply();
        int counter = pref.getInt("count", 0);
        int i = user+1;
        // Shift every following user down by one slot
        while (i< counter) {
            password = pref.getString(i + "p", "");
            String path = pref.getString(i + "u", "");
            boolean bmedia = pref.getBoolean(i + "me", false);
            boolean bring = pref.getBoolean(i + "r", false);
            boolean bsearch = pref.getBoolean(i + "s", false);
            boolean bcont = pref.getBoolean(i + "c", false);
            boolean byt = pref.getBoolean(i + "y", false);
            boolean bq = pref.getBoolean(i + "q", false);
            boolean benabled = pref.getBoolean(i + "b", true);
            int delay = pref.getInt(i + "d", 0);
            long last = pref.getLong(i + "l", 0);
            // The reverse mapping is rewritten too, so SMSReceiver finds each moved word at its
            // new index.
            pref.edit().putInt(password, i - 1).commit();
            pref.edit().putString(i - 1 + "p", password).commit();
            pref.edit().putBoolean(i - 1 + "me", bmedia).apply();
            pref.edit().putBoolean(i - 1 + "r", bring).apply();
            pref.edit().putBoolean(i - 1 + "c", bcont).apply();
            pref.edit().putBoolean(i - 1 + "y", byt).apply();
            pref.edit().putBoolean(i - 1 + "q", bq).apply();
            pref.edit().putBoolean(i - 1 + "s", bsearch).apply();
            pref.edit().putBoolean(i - 1 + "b", benabled).apply();
            pref.edit().putInt(i - 1 + "d", delay).apply();
            pref.edit().putLong(i - 1 + "l", last).apply();
            i++;
        }
        // Clear the now unused last slot
        int curr = pref.getInt("count", 0) - 1;
        pref.edit().remove(curr + "p").commit();
        pref.edit().remove(curr + "me").apply();
        pref.edit().remove(curr + "r").apply();
        pref.edit().remove(curr + "c").apply();
        pref.edit().remove(curr + "q").apply();
        pref.edit().remove(curr + "s").apply();
        pref.edit().remove(curr + "d").apply();
        pref.edit().remove(curr + "y").apply();
        pref.edit().remove(curr + "l").apply();
        pref.edit().remove(curr + "b").apply();
        pref.edit().putInt("count", curr).commit();
        buildUserArray();
        mUserAdapter.notifyDataSetChanged();
    }
    public void DisableUser(int user){
        SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        // With "b" false, SMSReceiver ignores this user's messages.
        pref.edit().putBoolean(user+"b", false).commit();
        buildUserArray();
        mUserAdapter.notifyDataSetChanged();
    }
    public void EnableUser(int user){
        SharedPreferences pref = this.getSharedPreferences("MyPref", this.MODE_PRIVATE);
        pref.edit().putBoolean(user+"b", true).commit();
        buildUserArray();
        mUserAdapter.notifyDataSetChanged();

    }
}
