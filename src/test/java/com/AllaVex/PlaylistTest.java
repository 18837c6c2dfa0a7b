/*
 * Checks two Playlist rules on the JVM. Shuffling must keep the same item object current, and a
 * cancel issued while the builder fetches podcast feeds must stop it before the next feed, with
 * build returning null. The second test serves the feed from a local HTTP server whose handler
 * both counts requests and cancels the builder.
 */
package com.AllaVex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The playlist rules the screens and the audio service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same strings fill all three string arrays, and every track is typed "file".
     */
    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder(id, "name").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // Ten tracks with the seventh, index 6, current.
        Playlist p = list("id", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        p.setCurrentIndex(6);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // assertSame checks identity: after shuffle the current item must be the very same object,
        // not just an equal one.
        assertSame(current, p.getCurrentItem());
    }

    @Test
    public void cancelStopsTheExpansionBetweenFeeds() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                // Cancelling inside the handler means the cancel lands while the first feed is
                // being fetched.
                builder.cancel();
                byte[] body = "<rss version=\"2.0\"><channel><title>T</title></channel></rss>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            // The same URL twice, so a second fetch would raise the request count to 2.
            String[] two = {feed, feed};
            builder.addTracks(two, two, two, new String[] {"podcast", "podcast"});
            assertNull(builder.build());
            // Only the first feed was requested: the builder checked the cancel before fetching
            // the second.
            assertEquals(1, requests.get());
        } finally {
            // Stopped with no delay even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }
}
