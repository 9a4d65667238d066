package com.gardario.volumeontext;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * Intents are handled one at a time on a worker thread.
 */
public class VolumeService extends IntentService {
	
	// Initialize stream number to be outside of Android stream range to prevent unwanted default changes 
	int streamnum = -1;
	
    public VolumeService() {
        super("VolumeService");
    }

    @Override
    protected void onHandleIntent(Intent alertIntent) {
    	// Check Sharedpreferences
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		
		// Initializations
		int volnum = pref.getInt("Volume",100);	// Default is 100% volume
    	int user = alertIntent.getIntExtra("User",-1);// Get unique user code from received intent, if not present -1
    	streamnum = -1;
    	
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Only go further if some volume option is defined
		if (alertIntent.hasExtra("Volume")) {
			// Music changes only if this user enabled user+"me"; any other stream name, or music
			// with that flag off, changes ring if user+"r" is set.
			String streamstr = alertIntent.getStringExtra("Stream");	// Original stream name
			String volstr = alertIntent.getStringExtra("Volume");	// Volume number (in percents)
			// Check what stream to set
			if (streamstr.equals("music") && pref.getBoolean(user+"me", false)) {
				streamnum = AudioManager.STREAM_MUSIC;	
			}
			else if (pref.getBoolean(user+"r", false)) {
				streamnum = AudioManager.STREAM_RING;
			}
			// Check requested Volume is number and stream is OK
			boolean isnum = true;
			try {
				Integer.parseInt(volstr);
			}
			catch (NumberFormatException e) {
				isnum = false;
			}
			// If volume needs to be set
			if (isnum && streamnum >= 0) {
				// Calculate in percents of what's set
				int maxnum = audioManager.getStreamMaxVolume(streamnum);
				// Integer percent of the stream's maximum, truncated: 50 with a maximum of 15
				// gives 7.
				volnum = Integer.parseInt(volstr)*maxnum/100;
			}
		}

		// Record in shared preferences which user triggered the volume change
		if (streamnum >= 0) {						
			// Uptime excludes deep sleep and restarts at zero after a reboot.
			pref.edit().putLong(user+"l", SystemClock.uptimeMillis()).apply();
			// Set volume
			audioManager.setStreamVolume(streamnum, volnum, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}
    
}
