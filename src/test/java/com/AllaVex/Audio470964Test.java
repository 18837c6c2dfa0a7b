package com.AllaVex;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bells screen as the app joins it: its list, a tap that plays, and the track info of a row. */
@RunWith(RobolectricTestRunner.class)
public class Audio470964Test {

    private static final String FOLDER = "Audio470964/playlist_900202_245788_470964";

    private Audio470964 activity;
    private AudioService service;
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
        DataSource.reset();
        if (server != null) server.stop(0);
    }

    @Test
    public void opensWithItsTracks() {
        start();
        assertEquals("Bell one", title(0));
        assertEquals("Live stream", title(3));
    }

    @Test
    public void aRowTapPlaysTheTrackInTheBoundService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices(); // Robolectric also lists the bind
        row(1).performClick();
        service.onStartCommand(app.getNextStartedService(), 0, 1);
        idle();
        assertEquals("Bell two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        start();
        DataSource source;
        try (AssetFileDescriptor afd = activity.getAssets().openFd(FOLDER + "/bell_one.ogg")) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chime");
        Dialog dialog = trackInfo(0);
        assertEquals("Bell one", text(dialog, R.id.title_text));
        assertEquals("Ringers", text(dialog, R.id.artist_text));
        assertEquals("Chime", text(dialog, R.id.genre_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A 587 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The shipped stream is http://localhost:8080/stream; its status page is /7.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,500,9,128,Big Bell</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        start();
        Dialog dialog = trackInfo(3);
        assertEquals("Live stream\n\nBig Bell", text(dialog, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableStatusPageShowsTheToast() {
        start();
        activity.onContextItemSelected(trackInfoItem(3));
        idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    /** The screen, bound to a running AudioService. */
    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        activity = Robolectric.buildActivity(Audio470964.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
    }

    /** The row's context menu as a long press builds it; its one item is "Track info". */
    private android.view.MenuItem trackInfoItem(int i) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(i).createContextMenu(menu);
        return menu.getItem(0);
    }

    private Dialog trackInfo(int i) {
        activity.onContextItemSelected(trackInfoItem(i));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
