/*
 * Takes a YouTube watch link, short link or bare video id from the "command" extra, strips one
 * known prefix, and opens the remaining id. Opening first tries the vnd.youtube scheme and falls
 * back to a web watch URL when no activity handles it. Before each launch it stores the current
 * uptime under the user number plus "l" in shared preferences. The user field is set in
 * onHandleIntent and read by watchYoutubeVideo.
 */
package com.gardario.volumeontext;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

public class YoutubeService extends IntentService {

	// user number that triggered this service
	int user;

	public YoutubeService() {
		super("YoutubeService");
	}	

	@Override
	protected void onHandleIntent(Intent alertIntent) {
		String command = alertIntent.getStringExtra("command");		// Video URL or id
		// YouTube URL
		String yturl1 = "http://www.youtube.com/watch?v=";
		String yturl2 = "https://www.youtube.com/watch?v=";
		String yturl5 = "http://www.m.youtube.com/watch?v=";
		String yturl6 = "https://www.m.youtube.com/watch?v=";
		// Special short YouTube URL
		String yturl3 = "http://youtu.be/";
		String yturl4 = "https://youtu.be/";
		// Get user number
		user = alertIntent.getIntExtra("User",0);
		if (command.startsWith(yturl1))			command = command.replace(yturl1,"");
		else if (command.startsWith(yturl2))	command = command.replace(yturl2,"");
		else if (command.startsWith(yturl3))	command = command.replace(yturl3,"");
		else if (command.startsWith(yturl4))	command = command.replace(yturl4,"");
		else if (command.startsWith(yturl5))	command = command.replace(yturl5,"");
		else if (command.startsWith(yturl6))	command = command.replace(yturl6,"");
		// Input that was only a prefix ends up empty, and nothing is opened.
		if (command.length()>0) {
			watchYoutubeVideo(command);
		}
	}	

	// Watch youtube video specified
	public void watchYoutubeVideo(String id){
		// Get shared preferences
		SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
		try{
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
			// A service has no task of its own, so starting an activity from it needs this flag.
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pref.edit().putLong(user+"l", SystemClock.uptimeMillis()).apply(); // record which user activated the video
			startActivity(intent2);
		}catch (ActivityNotFoundException ex){
			// No YouTube app, fall back to the web URL
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
			pref.edit().putLong(user+"l", SystemClock.uptimeMillis()).apply();
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent2);
		}
	}

}
