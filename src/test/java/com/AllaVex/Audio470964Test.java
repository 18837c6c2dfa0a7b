/*
 * Robolectric tests of the Audio470964 screen, run through a shared ScreenHost that opens the
 * activity, taps rows, runs pending work and exposes the bound audio service. The setup makes
 * AsyncTask work run inline, and it maps asset file descriptors to keys by their start offset, so
 * metadata registered on a DataSource matches the key the screen's retriever forms. The teardown
 * undoes that mapping and stops any HTTP server a test started. The info tests select a row's
 * context menu item, run the host so the result is posted, and then read views from the latest
 * dialog.
 */
package com.AllaVex;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Bells screen as the app joins it: its list, a tap that plays, and the track info of a row. */
@RunWith(RobolectricTestRunner.class)
public class Audio470964Test {

    /**
     * Asset folder of the screen's bundled tracks. The tag test opens bell_one.ogg from it, so its
     * key, which depends only on the start offset, matches the key formed when the screen opens
     * the same file.
     */
    private static final String FOLDER = "Audio470964/playlist_900202_245788_470964";

    private final ScreenHost host = new ScreenHost();
    private Audio470964 activity;
    private HttpServer server;

    @Before
    public void open() {
        // Info tasks run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bundled file is known to the media shadows by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void close() {
        // Clears the descriptor transform set in open, so later tests build data sources the
        // default way.
        DataSource.reset();
        // Only the live stream test starts a server; the null check lets the others skip the stop.
        if (server != null) server.stop(0);
    }

    @Test
    public void aRowTapPlaysTheTrackInTheBoundService() {
        activity = host.open(Audio470964.class).get();
        // Index 1 is the second row, and the assertion expects that row's title in the service.
        host.tap(activity, 1);
        assertEquals("Bell two", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        activity = host.open(Audio470964.class).get();
        DataSource source;
        try (AssetFileDescriptor afd = activity.getAssets().openFd(FOLDER + "/bell_one.ogg")) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        // Tags are keyed on the source built above, so only a retriever opened on the same asset
        // offset sees them.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chime");
        Dialog dialog = trackInfo(0);
        assertEquals("Bell one", text(dialog, R.id.title_text));
        assertEquals("Ringers", text(dialog, R.id.artist_text));
        assertEquals("Chime", text(dialog, R.id.genre_text));
        // No album tag was registered, so the album heading is expected to be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A 587 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The shipped stream is http://localhost:8080/stream; its status page is /7.html.
        server = ScreenHost.serve("/7.html", "<html><body>12,1,40,500,9,128,Big Bell</body></html>");
        activity = host.open(Audio470964.class).get();
        Dialog dialog = trackInfo(3);
        // The title joins the track title and the last field of the status body, with a blank line
        // between them; the fields 12, 40, 500, 9 and 128 show up below as listeners, peak, max,
        // unique and bitrate.
        assertEquals("Live stream\n\nBig Bell", text(dialog, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableStatusPageShowsTheToast() {
        // No server is started here, so the status page request fails and the screen shows the
        // toast instead.
        activity = host.open(Audio470964.class).get();
        activity.onContextItemSelected(trackInfoItem(3));
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /** The row's one context menu item, "Track info". */
    private MenuItem trackInfoItem(int i) {
        return ScreenHost.contextMenu(activity, i).getItem(0);
    }

    /**
     * Selects the row's Track info item and runs the host so the info result is delivered on the
     * main looper. It then returns the newest dialog, which is taken to be the one that selection
     * opened.
     */
    private Dialog trackInfo(int i) {
        activity.onContextItemSelected(trackInfoItem(i));
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast expects the id to name a TextView in the dialog; an id that is not in the dialog
     * gives a null view and a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
