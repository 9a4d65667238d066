/*
 * Drives text-message commands end to end under Robolectric. Each test encodes a body as a PDU and
 * hands it to SMSReceiver, then takes the service that the receiver started and runs it. It then
 * checks stream volumes, the media player, foreground notifications, broadcasts or started
 * activities. setUp stores "alpha" as word 0 and fills a fake media library with four empty song
 * files, which Robolectric reports as 1000 ms long. Preference keys join the word's index with a
 * letter code, so "0r" is word 0's ring switch; each test turns on only the switches its commands
 * need.
 */
package com.gardario.volumeontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("MyPref", 0);
    private final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    /**
     * Kept across playMusic calls within one test, so every music message reaches the same service
     * instance.
     */
    private ServiceController<MusicService> music;

    // The device's media library: a provider that runs the query it is given over an SQLite table.
    public static class MediaLibrary extends ContentProvider {
        /**
         * An in-memory database, so the library lives only as long as this provider.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // The columns follow MediaStore's audio table: a title, and the file path in _data.
            db.execSQL("CREATE TABLE audio (title TEXT, _data TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The selection, arguments and sort order pass through unchanged, so the code under
            // test decides which titles match and in what order.
            return db.query("audio", columns, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            db.insert("audio", null, values);
            return uri;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // A phone's uptime clock has run for a while; Robolectric's starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The word "alpha" maps to index 0, index 0 maps back to "alpha", and count records one
        // word.
        pref.edit().putInt("alpha", 0).putString("0p", "alpha").putInt("count", 1).commit();
        // Every source reports a 1000 ms duration and no preparation delay, so a player is ready
        // at once and finishes after one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered under the "media" authority, which is where MediaStore queries go.
        MediaLibrary library = Robolectric.setupContentProvider(MediaLibrary.class, "media");
        // "Blue Moon Long Version" and "Blue Moon" both contain "moon"; the shortest-title test
        // relies on this.
        for (String title : new String[] {"Blue Moon Long Version", "Blue Moon", "Red Sky", "Green Field"}) {
            File song = new File(app.getFilesDir(), title + ".mp3");
            new FileOutputStream(song).close();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("_data", song.getPath());
            library.insert(null, values);
        }
    }

    // An SMS-DELIVER PDU from 1234 with a UCS-2 body.
    private static byte[] pdu(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The final header byte is the body length in bytes, at two per character in UTF-16BE, so
        // "alpha yt" gives 16.
        out.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08,
                0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00, (byte) text.length}, 0, 16);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    // Delivers the message to SMSReceiver; returns the service it started, or null.
    private Intent send(String body) {
        // The platform delivers PDUs under "pdus" as an Object array of byte arrays.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(body)});
        // The receiver is called directly instead of through a broadcast, so its work is done when
        // this call returns.
        new SMSReceiver().onReceive(app, sms);
        // Takes the oldest started service off Robolectric's queue; null means the receiver
        // started none.
        return shadowOf(app).getNextStartedService();
    }

    // Runs an IntentService as Android does: onStartCommand, then its worker thread.
    private void run(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // IntentService hands the intent to a worker looper kept in the private field
        // mServiceLooper; idling that looper runs onHandleIntent before this method returns.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    // Sends a music message; Android hands each one to the same running MusicService.
    private MusicService playMusic(String body) {
        Intent intent = send(body);
        // The first message builds and creates the service; later messages only swap the intent,
        // so the queue and the player survive between them.
        music = music == null ? Robolectric.buildService(MusicService.class, intent).create()
                : music.withIntent(intent);
        return music.startCommand(0, 1).get();
    }

    private String nowPlaying() {
        // The text line of the latest foreground notification, which the tests compare with a song
        // title.
        Notification shown = shadowOf(music.get()).getLastForegroundNotification();
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void play(Duration time) {
        // Advances the main looper's clock, which lets Robolectric's players make progress and
        // fire their completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void volumeSetsTheRingStream() {
        pref.edit().putBoolean("0r", true).commit();
        run(VolumeService.class, send("alpha volume ring 50"));
        // The expected level is the integer share of the maximum: with a maximum of 7, 7 * 50 /
        // 100 = 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING) * 50 / 100,
                audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void musicVolumeNeedsItsSwitchElseFallsBackToRing() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // No switch is on yet, so neither stream moves.
        run(VolumeService.class, send("alpha volume music 30"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pref.edit().putBoolean("0r", true).commit();
        // With only the ring switch on, a music command lands on the ring stream, and 100 percent
        // means its maximum.
        run(VolumeService.class, send("alpha volume music 100"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pref.edit().putBoolean("0me", true).commit();
        // Once "0me" is on, the music stream itself changes.
        run(VolumeService.class, send("alpha volume music 30"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void disabledUnknownAndDelayedWordsStartNothing() {
        // Adds "beta" as index 1, with its "1b" flag set to false.
        pref.edit().putInt("beta", 1).putString("1p", "beta").putInt("count", 2).putBoolean("1b", false).commit();
        // A word whose flag is off starts no service; neither does "gamma", which has no index at
        // all.
        assertNull(send("beta volume ring 50"));
        assertNull(send("gamma volume ring 50"));
        // Word 0 gets a five-minute delay and a "0l" value one minute before the current uptime.
        pref.edit().putInt("0d", 5).putLong("0l", android.os.SystemClock.uptimeMillis() - 60000).commit();
        assertNull(send("alpha volume ring 50"));
        // In that same window the queue command still reaches MusicService, while the volume
        // command was refused.
        assertEquals(MusicService.class.getName(), send("alpha music q blue").getComponent().getClassName());
        // Four more minutes make five since the "0l" value, and now the volume command goes
        // through.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertEquals(VolumeService.class.getName(), send("alpha volume ring 50").getComponent().getClassName());
    }

    @Test
    public void playsTheShortestMatchingTitleAndStopsOnTap() throws Exception {
        pref.edit().putBoolean("0s", true).commit();
        // "moon" matches two titles; the expected one is the shorter.
        MusicService service = playMusic("alpha music moon");
        assertTrue(service.mplayer.isPlaying());
        assertEquals("Blue Moon", nowPlaying());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // Firing the notification's tap intent starts the service again; the next line delivers
        // that intent with start id 2, after which the service has stopped itself.
        shown.contentIntent.send();
        music.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queuedSongPlaysWhenTheCurrentOneCompletes() {
        // Queuing needs its own switch in addition to the song switch.
        pref.edit().putBoolean("0s", true).putBoolean("0q", true).commit();
        playMusic("alpha music moon");
        playMusic("alpha music q red sky");
        // The queued song waits while the first one still plays.
        assertEquals("Blue Moon", nowPlaying());
        MediaPlayer finished = music.get().mplayer;
        // 1200 ms goes past the 1000 ms length, so the first song completes and the queued one
        // starts.
        play(Duration.ofMillis(1200));
        assertEquals("Red Sky", nowPlaying());
        assertTrue(music.get().mplayer.isPlaying());
        // END is the state a released player reaches, so the finished player was let go rather
        // than reused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    @Test
    public void controlsPauseResumeAndSkip() {
        pref.edit().putBoolean("0s", true).putBoolean("0q", true).putBoolean("0c", true).commit();
        MusicService service = playMusic("alpha music moon");
        play(Duration.ofMillis(300));
        playMusic("alpha music pause");
        assertFalse(service.mplayer.isPlaying());
        playMusic("alpha music play");
        assertTrue(service.mplayer.isPlaying());
        // Resume continues from the 300 ms reached before the pause.
        assertEquals(300, service.mplayer.getCurrentPosition());
        playMusic("alpha music q green");
        // With a song queued, next plays that song from the library.
        playMusic("alpha music next");
        assertEquals("Green Field", nowPlaying());
        // With the queue now empty, next goes to the stock music app as two broadcasts, "next" and
        // then "play", and the service stops itself.
        playMusic("alpha music next");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.music.musicservicecommand", sent.get(0).getAction());
        assertEquals("next", sent.get(0).getStringExtra("command"));
        assertEquals("play", sent.get(1).getStringExtra("command"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Installs an app that views links of the scheme.
    private void handles(String scheme) throws Exception {
        ComponentName viewer = new ComponentName(scheme, scheme + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        // The filter lets the package manager resolve VIEW intents with this scheme to the viewer.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void youtubeOpensTheAppOrElseTheWatchPage() throws Exception {
        // From now on, starting an activity that nothing resolves fails, so each link must match
        // an installed handler.
        shadowOf(app).checkActivities(true);
        pref.edit().putBoolean("0y", true).commit();
        handles("http");
        run(YoutubeService.class, send("alpha yt https://youtu.be/abc123"));
        // With only http handled, the youtu.be id abc123 opens the http watch page.
        assertEquals("http://www.youtube.com/watch?v=abc123", shadowOf(app).getNextStartedActivity().getDataString());
        handles("vnd.youtube");
        run(YoutubeService.class, send("alpha yt https://www.m.youtube.com/watch?v=xyz"));
        // Once vnd.youtube is handled, the v parameter of a watch link goes straight to that app.
        assertEquals("vnd.youtube:xyz", shadowOf(app).getNextStartedActivity().getDataString());
        pref.edit().putBoolean("0y", false).commit();
        // With the y switch off, the receiver starts nothing.
        assertNull(send("alpha yt https://youtu.be/abc123"));
    }
}
