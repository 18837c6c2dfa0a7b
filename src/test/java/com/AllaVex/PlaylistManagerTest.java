package com.AllaVex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio470958_PlaylistManager as a screen drives it: LOAD, EXPAND (a podcast feed served from
 * 127.0.0.1), SAVE and CANCEL, answered by local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.AllaVex.Audio470958.PlaylistManager.";
    private static final String EXTRA = "com.AllaVex.PlaylistManager.extra.";
    private static final String FILE = "Audio470958_playlist.json";
    private static final String FEED = "<?xml version=\"1.0\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><description>A show</description><itunes:author>Ann</itunes:author>"
            + "<item><title>Ep 2</title><description>second</description>"
            + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Ep 1</title><enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** The screen's four string-arrays, which the manager reads through getResources(). */
    static String[][] arrays;

    /** The manager with the screen's arrays under the resource ids 1 to 4. */
    public static class Manager extends Audio470958_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Audio470958_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Manager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Manager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private Intent expand(String feedUrl) {
        arrays = new String[][] {
                {"intro.mp3", feedUrl}, {"Intro", "Feed"}, {"first", "feed"}, {"asset", "podcast"}};
        // As the screen does: an empty template as the current playlist, then EXPAND.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.path = "Audio470958/playlist_900202_245788_470958";
        template.id = "com.AllaVex.Audio470958";
        Audio470958_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent last(String broadcast) {
        Intent intent = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsBack() {
        run(expand("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        last("PLAYLIST_SAVED");
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        Playlist expanded = Audio470958_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("intro.mp3", expanded.getUri(0));
        assertEquals("http://127.0.0.1/ep2.mp3", expanded.getUri(1));
        assertEquals("Ep 2", expanded.getItem(1).title);
        assertEquals("second", expanded.getItem(1).description);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals("A show", expanded.description);
        assertEquals("Ann", expanded.author);

        // The screen's next start: LOAD of the saved file.
        Audio470958_PlaylistManager.setCurrentPlaylist(null);
        run(Audio470958_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("com.AllaVex.Audio470958", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(expanded.sameAs(Audio470958_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void unreachableFeedIsAnExpandError() throws Exception {
        server.stop(0);
        run(expand("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() {
        run(Audio470958_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Audio470958_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        run(action("SAVE"));
        last("PLAYLIST_SAVED");
        Thread.sleep(20);
        Intent load = action("LOAD");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        run(load);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistIsASaveError() {
        run(action("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void afterCancelLaterRequestsReportCancelled() {
        Manager manager = Robolectric.buildIntentService(Manager.class, null).create().get();
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(Audio470958_PlaylistManager.createLoadIntent(app, FILE));
        manager.onHandleIntent(expand("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }
}
