/*
 * Receives incoming SMS and turns messages shaped "TaskWord action args…" into service starts. The
 * first word is looked up as a preference key to find the user index. The message is dropped
 * unless that user is enabled and either the user's delay has passed since the last command or the
 * third word is "q". Then "volume" starts VolumeService, "music" forwards the remaining words to
 * MusicService, and "yt" starts YoutubeService if the user's "y" preference is on.
 */
package com.gardario.volumeontext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent){

            final SharedPreferences pref = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
        String t = "open";

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs = null;


                if (bundle != null) {

                    try{

                        Object[] pdus = (Object[])bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];

                        // Each PDU is handled as its own message; an exception on any of them ends
                        // processing of the rest silently.
                        for(int i=0; i<msgs.length; i++){
                            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                            t = msgs[i].getMessageBody();
                            String[] parts = t.split("\\s");
                            int user = -1;
                            if (parts.length>1) {
                                user = pref.getInt(parts[0], -1);
                                // Uptime restarts at boot, so a stored time in the future is
                                // dropped and the delay check then measures from zero.
                                if(pref.getLong(user+"l", 0)> SystemClock.uptimeMillis()){
                                    pref.edit().remove(user+"l").commit();
                                }
                                // The delay "d" is in minutes, so with d = 5 at least 300000 ms
                                // must separate commands; && binds tighter than ||, so a third
                                // word "q" bypasses the delay on its own.
                                if (user>=0 && pref.getBoolean(user+"b", true) && (SystemClock.uptimeMillis() - pref.getLong(user+"l", 0)>=pref.getInt(user+"d", 0)*60000||parts.length>2&&parts[2].equals("q"))){
                                    String curr = parts[1];

                                    if (curr.equals("volume")) {
                                        Intent newIntent = new Intent(context, VolumeService.class);
                                        // Extras are added only for four or more words, e.g. "word
                                        // volume music 5" gives Stream "music" and Volume "5".
                                        if (parts.length>3) {
                                            newIntent.putExtra("Stream", parts[2]);
                                            newIntent.putExtra("Volume", parts[3]);
                                            newIntent.putExtra("User", user);
                                        }
                                        context.startService(newIntent);
                                    }

                                    if (curr.equals("music") && parts.length>2) {
                                        Intent newIntent = new Intent(context, MusicService.class);
                                        int j = 2;
                                        // Word j becomes extra "command" + (j-1), so "word music q
                                        // a b" yields command1 "q", command2 "a", command3 "b",
                                        // matching MusicService's parsing.
                                        while (j<parts.length) {
                                            newIntent.putExtra("command" + (j-1), parts[j]);
                                            j++;
                                        }
                                        newIntent.putExtra("User", user);
                                        context.startService(newIntent);
                                    }



                                    if (curr.equals("yt") && pref.getBoolean(user+"y", false) && parts.length>2) {
                                        Intent newIntent = new Intent(context, YoutubeService.class);
                                        newIntent.putExtra("command", parts[2]);
                                        newIntent.putExtra("User", user);

                                        context.startService(newIntent);
                                    }
                                }
                            }




                        }
                    }catch(Exception e){}
                }
            }


    }
}
