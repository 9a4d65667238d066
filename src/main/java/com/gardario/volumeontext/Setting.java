/*
 * Holds one row of the settings list: its title, its secondary text and whether SettingAdapter
 * shows a switch for it.
 */
package com.gardario.volumeontext;

public class Setting {

    private String setting;
    private String subSetting;
    private boolean hasbutton;




    public Setting(String set, String subset, boolean button) {


        setting=set;
        subSetting=subset;
        hasbutton=button;

    }

    public String getSetting() {

        return setting;
    }
    public String getSubSetting() {

        return subSetting;
    }
    public boolean getButton(){
        return hasbutton;
    }




}
