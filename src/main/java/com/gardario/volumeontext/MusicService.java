/*
 * Plays music on request from SMS-driven start intents: onStartCommand joins the "command1",
 * "command2", … extras into one phrase and passes it to executeCommand. executeCommand either
 * handles a control word (play, pause, next, previous) or treats the phrase as a song title, which
 * playSong searches for in the device's audio library and plays in the foreground with a stop
 * notification. The fields mplayer, playing, length and queue hold playback state across calls.
 * Requests may wait in queue and are started by "next" or by the completion listener, which calls
 * executeCommand again.
 */
package com.gardario.volumeontext;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
    MediaPlayer mplayer;
    /**
     * True from the moment playSong finds a match until the player is released; executeCommand
     * reads it to choose between queueing, replacing and starting playback.
     */
    boolean playing = false;
    /**
     * Set when the first command word is "q", so the request waits instead of interrupting the
     * current song.
     */
    boolean q;
    /**
     * Playback position in milliseconds, saved on "pause" and sought to on "play".
     */
    int length;
    /**
     * Pending search phrases, consumed from the head by "next" and by the completion listener.
     */
    ArrayList<String> queue;
    /**
     * Reset to true in each onCreate, so the first title after the service starts plays even when
     * the user's "s" preference is off.
     */
    static boolean first;
    int user;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        queue = new ArrayList<>();
        first = true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (playing) {
                mplayer.release();
                playing = false;
                stopSelf();
            }

        }

    }


    @Override
    public void onDestroy() {

        if (playing) {
            mplayer.release();
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);

    }

    public int onStartCommand(Intent intent, int flags, int startid) {

        // Index of the sender's TaskWord, or -1; it prefixes every preference key read below.
        user = intent.getIntExtra("User", -1);
        if (intent.getStringExtra("command1").equals("q")) {
            q = true;


        } else {
            q = false;
        }

        String command = "";
        // In queue mode the phrase starts at "command2", which skips the "q" marker; e.g. extras
        // "q", "song", "name" give "song name" with q true.
        int j = 1;
        if (q) {
            j++;
        }

        while (intent.hasExtra("command" + j)) {
            command += intent.getStringExtra("command" + j);
            command += " ";
            j++;

        }

        command = command.trim();
        executeCommand(command, q, false);
        return START_STICKY_COMPATIBILITY;
    }

    public void executeCommand(String command, boolean q, boolean inside) {
        final SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        if (command.equals("tog")) {
            stopSelf();
        } else if ((command.equals("play") || command.equals("pause") || command.equals("next") || command.equals("previous")) && pref.getBoolean(user + "c", false) && !q) {
            // Stores the time of this command for the delay check in SMSReceiver.
            pref.edit().putLong(user + "l", SystemClock.uptimeMillis()).apply();
            if (command.equals("play") && playing) {
                if (!mplayer.isPlaying()) {
                    mplayer.start();
                    mplayer.seekTo(length);
                }
            } else if (command.equals("pause") && playing) {
                if (mplayer.isPlaying()) {
                    mplayer.pause();
                    length = mplayer.getCurrentPosition();
                }
            } else if (!queue.isEmpty() && command.equals("next")) {
                String newcommand = queue.get(0);
                queue.remove(0);
                executeCommand(newcommand, false, true);
            } else {
                // Otherwise this player is released and the command is broadcast to the system
                // music service, so two players never play at once.
                if (playing) {
                    mplayer.release();
                    playing = false;
                }

                Intent sending = new Intent("com.android.music.musicservicecommand");
                sending.putExtra("command", command);

                sendBroadcast(sending);
                if (command.equals("next")) {
                    Intent sendplay = new Intent("com.android.music.musicservicecommand");
                    sendplay.putExtra("command", "play");
                    sendBroadcast(sendplay);
                }
                stopSelf();


            }


        } else {

            if (mplayer != null && playing) {
                // While a song plays, a queued request, or any request when "s" is off, is only
                // queued (and only if "q" is on); a chained call from the queue replaces the
                // current song.
                if ((q || !pref.getBoolean(user + "s", false)) && !inside) {
                    if (pref.getBoolean(user + "q", false)) {
                        queue.add(command);
                    }

                } else {
                    mplayer.release();
                    playing = false;
                }

            }

            // For example, with "s" off, only the first request after start or a chained queue
            // call creates a player.
            if (!playing && (pref.getBoolean(user + "s", false) || inside || first)) {
                first = false;
                mplayer = new MediaPlayer();
                playSong(command, mplayer);
                pref.edit().putLong(user + "l", SystemClock.uptimeMillis()).apply();

            }
        }


    }

    public void playSong(String command, MediaPlayer mplayer) {
        String uri = "";
        // Only the length of this starting value matters: any matching title no longer than it is
        // accepted.
        String shortesttitle = "{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{{";


        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.TITLE + " LIKE ?",
                new String[]{"%" + command + "%"},
                MediaStore.Audio.Media.TITLE + " ASC");
        // Pick the matching song with the shortest title
        while (cursor.moveToNext()) {


                // Using <= means that among titles of equal length the later row in ascending
                // order wins; e.g. "love" matching "Love" and "Lovely" picks "Love".
                if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)).length()<=shortesttitle.length()) {
                    uri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    shortesttitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));


            }

        }
        cursor.close();
        // An empty path means nothing matched; no notification is shown and playing stays false.
        if (!uri.equals("")) {
            buildNotification(shortesttitle);
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.requestAudioFocus(MusicService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Set before prepare, so the catch block below resets it if loading fails.
            playing = true;
            mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            File file = new File(uri);

            try {
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    mplayer.setDataSource(inputStream.getFD());
                } finally {
                    // The player keeps its own reference to the descriptor, so the stream can be
                    // closed right after setDataSource.
                    inputStream.close();
                }
                mplayer.prepare();

                mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // When the song ends, the next queued title plays; with an empty queue,
                        // control goes back to the system player and the service stops.
                        if (!queue.isEmpty()) {
                            final String newcommand = queue.get(0);

                            queue.remove(0);
                            executeCommand(newcommand, false, true);
                        } else {
                            Intent sendplay = new Intent("com.android.music.musicservicecommand");
                            sendplay.putExtra("command", "play");
                            sendBroadcast(sendplay);
                            Intent send = new Intent("com.android.music.musicservicecommand");
                            send.putExtra("command", "next");
                            sendBroadcast(send);


                            stopSelf();
                        }

                    }

                });

                mplayer.start();


            } catch (Exception e) {
                e.printStackTrace();
                mplayer.release();
                playing = false;

            }

        }


    }

    public void buildNotification(String title) {
        Intent exit = new Intent(this, MusicService.class);
        // Tapping the notification restarts this service with "tog", which stops it.
        exit.putExtra("command1", "tog");
        exit.putExtra("User", user);
        PendingIntent pexit = PendingIntent.getService(this, 2, exit, 0);
        NotificationCompat.Builder notibuild = new NotificationCompat.Builder(this);

        notibuild.setContentIntent(pexit);

        notibuild.setContentText(title);
        notibuild.setContentTitle("Now Playing      Tap to Stop");
        notibuild.setSmallIcon(R.drawable.ic_stat_text_tasks_light_bulb_notification_icon);
        Notification noti = notibuild.build();


        startForeground(5454, noti);


    }
}
