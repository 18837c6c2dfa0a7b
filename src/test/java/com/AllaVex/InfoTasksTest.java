package com.AllaVex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The track-info tasks: file tags through MediaMetadataRetriever, stream status from /7.html. */
@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor afd = asset(true);
        final TrackInfo[] got = new TrackInfo[1];
        run(new AssetInfoTask(new TrackInfoCallback() {
            public void onTrackInfo(TrackInfo info) { got[0] = info; }
        }), afd);
        assertEquals("Song", got[0].title);
        assertEquals("Band", got[0].artist);
        assertEquals("Record", got[0].album);
        assertEquals("1999", got[0].year);
        assertEquals("Jazz", got[0].genre);
    }

    @Test
    public void assetTagsBecomeTheSongTitleOfAPlaylistDataListener() throws Exception {
        final PlaylistData[] got = new PlaylistData[1];
        run(new AssetInfoTask(new Callbacks<Void, Integer, PlaylistData>() {
            public void onInfoFetched(PlaylistData data) { got[0] = data; }
        }), asset(true));
        assertEquals("Band \u2013 Song (Record)", got[0].getSongTitle());
        assertEquals(0, got[0].online);
    }

    @Test
    public void missingTagsGiveEmptyStringsOrTheEmptyPlaylistData() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        run(new AssetInfoTask(new TrackInfoCallback() {
            public void onTrackInfo(TrackInfo i) { info[0] = i; }
        }), asset(false));
        assertFalse(info[0].hasTitle());
        assertEquals("", info[0].artist);
        final PlaylistData[] data = new PlaylistData[1];
        run(new AssetInfoTask(new Callbacks<Void, Integer, PlaylistData>() {
            public void onInfoFetched(PlaylistData d) { data[0] = d; }
        }), asset(false));
        assertSame(PlaylistData.empty(), data[0]);
    }

    @Test
    public void streamStatusPageBecomesPlaylistData() throws Exception {
        String stream = serve("<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>");
        final PlaylistData[] got = new PlaylistData[1];
        run(new MetadataTask(new Callbacks<Void, Integer, PlaylistData>() {
            public void onInfoFetched(PlaylistData data) { got[0] = data; }
        }), stream);
        PlaylistData d = got[0];
        assertEquals("12 1 40 500 9 128", d.currentListeners + " " + d.online + " " + d.peakListeners
                + " " + d.maxListeners + " " + d.uniqueListeners + " " + d.bitrate);
        assertEquals("Artist - Song, live", d.getSongTitle());
    }

    @Test
    public void badOrUnreachablePageIsReportedWithTheCodeTheScreensRemember() throws Exception {
        String bad = serve("<html><body>no status here</body></html>");
        ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + free.getLocalPort() + "/stream";
        free.close();
        assertEquals("[error " + bad + " -3, loaded empty]", errors(bad).toString());
        assertEquals("[error " + unreachable + " -1, loaded empty]", errors(unreachable).toString());
    }

    private List<String> errors(String stream) throws Exception {
        final List<String> calls = new ArrayList<>();
        run(new MetadataTask(new MetadataTask.PlaylistCallback() {
            public void onLoaded(PlaylistData data) {
                calls.add("loaded" + (data == PlaylistData.empty() ? " empty" : ""));
            }
            public void onError(String message, int code) { calls.add("error " + message + " " + code); }
        }), stream);
        return calls;
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A bundled track's descriptor; with tags, the retriever answers them for it. */
    private static AssetFileDescriptor asset(boolean tagged) throws Exception {
        File file = File.createTempFile("track", ".ogg");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        if (tagged) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        }
        return afd;
    }

    /** Serves the page as /7.html on 127.0.0.1 and returns the stream's URL on that server. */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
