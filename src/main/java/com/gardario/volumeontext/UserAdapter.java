package com.gardario.volumeontext;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter<String> {
    // One row per task word; Users changes the list and then calls notifyDataSetChanged.
    public UserAdapter(Context context, ArrayList<String> users) {
        super(context, android.R.layout.simple_list_item_1, users);
    }
}
