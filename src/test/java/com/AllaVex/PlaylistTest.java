package com.AllaVex;

import android.os.Parcel;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist rules the screens and the audio service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder(id, "name").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("id", "a", "b", "c");
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = list("id", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        p.setCurrentIndex(6);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertEquals(10, p.size());
    }

    @Test
    public void sameListSameOrderAndLookups() {
        Playlist p = list("id", "a", "b", "c");
        Playlist copy = list("id", "a", "b", "c");
        Playlist reordered = list("id", "c", "b", "a");
        assertTrue(p.isSameAs(reordered));
        assertFalse(p.isSameAs(list("other", "a", "b", "c")));
        assertFalse(p.isSameAs(null));
        assertTrue(p.sameAs(copy));
        assertFalse(p.sameAs(reordered));
        assertTrue(p.hasSameOrder(copy));
        assertFalse(p.hasSameOrder(reordered));

        AudioItem b = copy.getItem(1);
        assertEquals(-1, p.indexOf(b));
        assertEquals(1, copy.indexOf(b));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("x"));
        assertEquals("c", p.getUri(2));
        assertNull(p.getItem(3));
    }

    @Test
    public void audioItemParcelsAndMatchesByUri() {
        AudioItem item = list("id", "http://127.0.0.1/a.mp3").getItem(0);
        item.artist = "Ann";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item.uri, copy.uri);
        assertEquals("Ann", copy.artist);
        assertEquals("2020", copy.year);
        assertNull(copy.album);
        assertEquals(AudioItem.TrackType.FILE, copy.type);

        assertTrue(item.matches(copy));
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(item, null));
        assertTrue(AudioItem.areSame(null, null));
        assertSame(AudioItem.empty(), AudioItem.empty());
        assertFalse(item.matches(AudioItem.empty()));
    }

    @Test
    public void cancelStopsTheExpansionBetweenFeeds() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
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
            String[] two = {feed, feed};
            builder.addTracks(two, two, two, new String[] {"podcast", "podcast"});
            assertNull(builder.build());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
