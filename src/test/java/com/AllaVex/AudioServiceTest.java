/*
 * Robolectric tests of AudioService, which is created with a START intent and bound once to set a
 * two-track playlist of bundled tones. Tests then drive it by sending action intents straight to
 * onStartCommand. ShadowMediaPlayer gives every source a fixed length, so state changes happen
 * when the main looper idles, which send does after each command. A local broadcast receiver keeps
 * every state, position, text, track and error broadcast, and sent pulls one extra out of the
 * broadcasts with a given action, in the order they came. The tests cover the foreground
 * notification, repeat modes, a failing source, and adopting a reloaded copy of the playing list.
 */
package com.AllaVex;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Asset folder of screen 470952's bundled tones, given to the builder as the path of the asset
     * tracks.
     */
    private static final String FOLDER = "Audio470952/playlist_900202_245788_470952";
    /**
     * A remote URL that the failing-source test registers to throw, so no server needs to answer
     * it.
     */
    private static final String REMOTE = "http://127.0.0.1:8080/files/remote.ogg";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every data source is a 10 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        playlist = build();
        IntentFilter filter = new IntentFilter("com.AllaVex.broadcast.STATE_CHANGED");
        filter.addAction("com.AllaVex.broadcast.POSITION_CHANGED");
        filter.addAction("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.AllaVex.broadcast.TRACK_CHANGED");
        filter.addAction("com.AllaVex.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class,
                new Intent("com.AllaVex.audio.action.START", null, context, AudioService.class)).create().get();
        // The binder holds the service, and setting the playlist through it is the route a bound
        // screen takes.
        ServiceBinder binder = (ServiceBinder) service.onBind(null);
        ((AudioService) binder.service.get()).setPlaylist(playlist);
    }

    /** Screen 470952's list with two of its bundled tones. */
    private Playlist build()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.AllaVex.Audio470952", "Tones");
        builder.path = FOLDER;
        // The four arrays are parallel, with one entry per track: file names, titles, an empty
        // third field and the source kind.
        return builder.addTracks(new String[] {"tone_a.ogg", "tone_b.ogg"}, new String[] {"Tone A", "Tone B"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.AllaVex.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        // Idling runs whatever the command posted, so the state is settled when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> sent(String action, String extra)
    {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals("com.AllaVex.broadcast." + action))
            {
                // Missing extras are recorded as the string "null", so the values can still be
                // compared as text.
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get("com.AllaVex.extra." + extra) : null));
            }
        }
        return values;
    }

    @Test
    public void theNotificationOpensTheOwnerScreenPauseWhilePausedResumesAndStopLeavesTheForeground()
    {
        send(service.getPlayAction(), 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The intent the notification's PendingIntent would launch is read back from its shadow.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.AllaVex.Audio470952", opens.getComponent().getClassName());
        // The default of 0 differs from -1, so the extra must be present and set to -1.
        assertEquals(-1, opens.getIntExtra("AutoPlayTrack", 0));
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A second pause while paused resumes playback, so pause acts as a toggle.
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stop also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // With ALL_TRACKS, next on the last track wraps to the first, and previous on the first
        // wraps to the last.
        send(service.getNextAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Tone B", service.getCurrentItem().title);

        // Without repeat, previous on the first track goes on with it; next past the last stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 1);
        // Next on the last track with repeat off ends playback instead of wrapping.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());

        // A track that ends is played again with ONE_TRACK; next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Cleared so that only the broadcasts caused by the track ending are counted.
        broadcasts.clear();
        // 11 s runs past the 10 s track, so its end fires and ONE_TRACK restarts Tone A,
        // broadcasting Preparing and then Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("Tone A", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals("Tone B", service.getCurrentItem().title);
    }

    @Test
    public void aFailingDataSourceSendsErrorAndStops()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.AllaVex.Audio470952", "Tones");
        builder.path = FOLDER;
        // The second track is a file source at the remote URL; the exception registered below
        // makes setting that data source throw.
        playlist = builder.addTracks(new String[] {"tone_a.ogg", REMOTE}, new String[] {"Tone A", "Remote"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
        service.setPlaylist(playlist);
        // Keyed on the same URL string the service passes to the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The failure goes straight from Preparing to Stopped and sends one ERROR broadcast
        // carrying the app's access error string.
        assertEquals("[Preparing, Stopped]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[" + context.getString(R.string.error_unable_to_access_audio_file) + "]",
                sent("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void aLoadedCopyOfThePlayingListIsAdoptedKeepingTheTrack()
    {
        send(service.getPlayAction(), 1);
        // A new list with the same owner and title but the tracks in the other order, and no path
        // set.
        Playlist loaded = new Playlist.PlaylistBuilder("com.AllaVex.Audio470952", "Tones").addTracks(
                new String[] {"tone_b.ogg", "tone_a.ogg"}, new String[] {"Tone B", "Tone A"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        AudioService.onPlaylistLoaded(loaded);
        // Idling runs anything the static call posted, so the service's switch is done before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        // Tone B was playing at index 1 of the old list; in the loaded list it sits at index 0, so
        // the current index follows the track, not the number.
        assertEquals(0, loaded.getCurrentIndex());
    }
}
