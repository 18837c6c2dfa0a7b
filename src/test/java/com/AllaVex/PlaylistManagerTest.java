/*
 * Drives Audio470988_PlaylistManager and two sibling managers directly as intent services and
 * checks the statuses they broadcast. Each test hands a manager action intents, then idles the
 * main looper so LocalBroadcastManager delivers the queued ERROR broadcasts to a receiver that
 * appends each STATUS extra to a list. A manager's current playlist is static state, so it is
 * reset before each test and set wherever an expansion needs one.
 */
package com.AllaVex;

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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio470988_PlaylistManager's paths that its screen does not reach, driven with the intents the
 * screen sends: a save with no list, and requests after a cancel; 470964's and 471000's expand after a cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are this prefix plus "action." and a verb; error broadcasts are this prefix
     * plus "broadcast.ERROR".
     */
    private static final String PREFIX = "com.AllaVex.Audio470988.PlaylistManager.";
    /**
     * Extra keys lack the Audio470988 segment that action names carry, so each key is built from
     * this prefix, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.AllaVex.PlaylistManager.extra.";
    private static final String FILE = "Audio470988_playlist.json";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Registered in a field initializer, so the receiver listens before any test sends an intent;
     * JUnit builds a new instance, and so a new list, for each test.
     */
    private final List<String> errors = errors(PREFIX, EXTRA + "STATUS");

    @Before
    public void clearTheList()
    {
        // The save test relies on this static list being null, whatever an earlier test left in
        // it.
        Audio470988_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The statuses of a manager's error broadcasts, as its screen reads them. */
    private List<String> errors(String prefix, String status)
    {
        List<String> statuses = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        // LocalBroadcastManager delivers only if the filter lists every category the broadcast
        // carries, so adding DEFAULT admits broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Runs when the main looper is idled, not at send time, which is why each test
                // idles before asserting.
                statuses.add(intent.getStringExtra(status));
            }
        }, filter);
        return statuses;
    }

    private Intent action(String action)
    {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio470988_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    @Test
    public void saveWithoutAListIsASaveError()
    {
        // handleIntent runs onHandleIntent on the test thread, so the save has finished and its
        // broadcast is queued by the next line.
        Robolectric.buildIntentService(Audio470988_PlaylistManager.class, action("SAVE")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR_SAVING]", errors.toString());
    }

    @Test
    public void afterACancelLoadAndExpandReportCancelled()
    {
        // Built without an intent so the test can call onStartCommand and onHandleIntent on this
        // one instance, whose cancel state the later requests then see.
        Audio470988_PlaylistManager manager =
                Robolectric.buildIntentService(Audio470988_PlaylistManager.class, null).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        Intent load = action("LOAD");
        // 86400000 ms is one day.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        manager.onHandleIntent(load);
        // As the screen expands: an empty list with its asset folder, then EXPAND of its arrays.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio470988/playlist_900202_245788_470988";
        template.id = Audio470988.class.getName();
        Audio470988_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470988_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470988_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470988_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470988_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // One status per request, in request order; SAVE_AFTER_EXPANDING adds no save error.
        assertEquals("[CANCELLED_LOADING, CANCELLED_EXPANDING]", errors.toString());
    }

    @Test
    public void expandAfterACancelReportsOnlyTheCancel()
    {
        String bells = "com.SampleStudioGucciManeWakeUpInTheSky.Audio470964.PlaylistManager.";
        // This manager uses its own prefix for both its actions and its STATUS extra.
        List<String> bellsErrors = errors(bells, "com.SampleStudioGucciManeWakeUpInTheSky.PlaylistManager.extra.STATUS");
        // EXPAND needs a current list, here an empty one; these intents carry no extras.
        Audio470964_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        Audio470964_PlaylistManager bellsManager =
                Robolectric.buildIntentService(Audio470964_PlaylistManager.class, null).create().get();
        bellsManager.onStartCommand(new Intent(bells + "action.CANCEL"), 0, 1);
        bellsManager.onHandleIntent(new Intent(bells + "action.EXPAND"));
        String radio = "com.AllaVex.Audio471000.PlaylistManager.";
        List<String> radioErrors = errors(radio, EXTRA + "STATUS");
        Audio471000_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        Audio471000_PlaylistManager radioManager =
                Robolectric.buildIntentService(Audio471000_PlaylistManager.class, null).create().get();
        radioManager.onStartCommand(new Intent(radio + "action.CANCEL"), 0, 1);
        radioManager.onHandleIntent(new Intent(radio + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each manager reports exactly one status, the cancelled expansion.
        assertEquals("[CANCELLED_EXPANDING]", bellsErrors.toString());
        assertEquals("[CANCELLED_EXPANDING]", radioErrors.toString());
    }
}
