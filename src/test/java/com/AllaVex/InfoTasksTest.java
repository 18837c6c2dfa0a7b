package com.AllaVex;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void missingTagsGiveEmptyStrings() throws Exception {
        final TrackInfo[] info = new TrackInfo[1];
        run(new AssetInfoTask(new TrackInfoCallback() {
            public void onTrackInfo(TrackInfo i) { info[0] = i; }
        }), asset());
        assertFalse(info[0].hasTitle());
        assertEquals("", info[0].artist);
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

    /** A bundled track's descriptor, for a file with no tags. */
    private static AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        file.deleteOnExit();
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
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
