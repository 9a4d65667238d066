/*
 * Renders Setting rows for one user's settings screen and binds the switches on the first six rows
 * to that user's preference flags. Positions 0 to 5 map to keys "r", "me", "s", "q", "c" and "y"
 * suffixed to the user index, both when the switch state is read and when a change is saved. Rows
 * after position 5 show their secondary text plainly.
 */
package com.gardario.volumeontext;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingAdapter extends ArrayAdapter<Setting> {
    /**
     * User index that prefixes every preference key this adapter reads or writes.
     */
    int user;
    public SettingAdapter(Context context, ArrayList<Setting> setting, int u) {
        super(context, 0, setting);
        user = u;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        SharedPreferences pref = getContext().getSharedPreferences("MyPref", getContext().MODE_PRIVATE);
        // Get the data item for this position
        Setting setting = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_setting, parent, false);
        }
        // Lookup view for data population
        TextView tvName = (TextView) convertView.findViewById(R.id.list_item_setting);
        TextView tvSubSetting = (TextView) convertView.findViewById(R.id.list_item_subsetting);
        Switch togg = (Switch) convertView.findViewById(R.id.list_item_button);
        // A recycled view still carries the listener for its old position; clearing it first keeps
        // setChecked from writing this row's state under the other row's key.
        togg.setOnCheckedChangeListener(null);
        if(position==0){
            togg.setChecked(pref.getBoolean(user+"r", false));
        }else if (position==1){
            togg.setChecked(pref.getBoolean(user+"me", false));
        }else if(position==2){
            togg.setChecked(pref.getBoolean(user+"s", false));
        }else if(position==4){
            togg.setChecked(pref.getBoolean(user+"c", false));
        }else if(position==5){
            togg.setChecked(pref.getBoolean(user+"y", false));
        }else if(position==3){
            togg.setChecked(pref.getBoolean(user+"q", false));
        }
        // Final copy so the listener saves to the key of the row it was bound for.
        final int curr = position;
        togg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
                SharedPreferences pref = getContext().getSharedPreferences("MyPref", getContext().MODE_PRIVATE);
                if(curr==0){
                    pref.edit().putBoolean(user+"r", isChecked).apply();
                }else if(curr==1){
                    pref.edit().putBoolean(user+"me", isChecked).apply();
                }else if (curr==2){
                    pref.edit().putBoolean(user+"s", isChecked).apply();
                }else if (curr==4){
                    pref.edit().putBoolean(user+"c", isChecked).apply();
                }else if (curr==5){
                    pref.edit().putBoolean(user+"y", isChecked).apply();
                }else if(curr==3){
                    pref.edit().putBoolean(user+"q", isChecked).apply();
                }
            }
        });
        // Visibility is set in both cases because a recycled view may carry the other state.
        if(!setting.getButton()){
            togg.setVisibility(View.GONE);
        }else{
            togg.setVisibility(View.VISIBLE);
        }
        // Populate the data into the template view using the data object
        if (position<=5) {
            String sourceString = "<font color=\"grey\"><b>Command: </b></font> " + setting.getSubSetting();
            tvName.setText(setting.getSetting());
            tvSubSetting.setText(Html.fromHtml(sourceString));
        }else{
            tvName.setText(setting.getSetting());
            tvSubSetting.setText(setting.getSubSetting());

        }
        // Return the completed view to render on screen
        return convertView;
    }
}
