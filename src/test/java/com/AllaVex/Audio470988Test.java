/*
 * Robolectric tests of the Audio470988 screen, whose list ends with a feed entry that is expanded
 * into the feed's items by a fetch from the local HttpServer bound in serveFeed. For each request,
 * the server handler records whether the refresh action view was expanded, so tests can count
 * fetches and check that the spinner showed while the screen waited. The feed and screen fields
 * are volatile because the handler reads them on the server's thread while tests change them. The
 * save tests stop the screen so it writes its list to a JSON file in app storage, then edit or
 * delete that file and restart the screen to see whether it loads the file or fetches again.
 */
package com.AllaVex;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Podcasts screen: its list holds the feed http://localhost:8080/files/feed.xml, served here. */
@RunWith(RobolectricTestRunner.class)
public class Audio470988Test
{
    private final ScreenHost host = new ScreenHost();
    private HttpServer server;
    /**
     * Body served for the feed; tests swap the episode title to tell a fresh fetch from a loaded
     * list.
     */
    private volatile String feed = feed("Episode 1");
    /** One entry per feed request: whether the refresh spinner showed while it was answered. */
    private final List<Boolean> spinning = Collections.synchronizedList(new ArrayList<Boolean>());
    private volatile Audio470988 screen;

    @Before
    public void serveFeed() throws Exception
    {
        // Binds the fixed loopback port the screen's feed URL uses, so stopServer must free it
        // after each test before the next one binds it again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/files/feed.xml", exchange -> {
            // The screen's thread waits on this request.
            spinning.add(screen != null && refreshItem(screen).isActionViewExpanded());
            // The content length is the UTF-8 byte count, not the string length, so it matches
            // what is written.
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        if (server != null) server.stop(0);
    }

    @Test
    public void aRowTapPlaysThatTrack()
    {
        screen = host.open(Audio470988.class).get();
        assertEquals("Intro", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Outro", host.audioService.getCurrentItem().title);
        assertEquals("Outro", ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void openingExpandsTheFeedStopSavesTheListAndTheRestartLoadsIt() throws Exception
    {
        ActivityController<Audio470988> controller = open();
        // The feed entry (last row) is replaced by its items.
        assertEquals(5, count());
        assertEquals("Live stream", ScreenHost.title(screen, 3));
        assertEquals("Episode 1", ScreenHost.title(screen, 4));
        // One request was made during open, and the spinner was up while it was answered; once the
        // fetch is done the action view is collapsed again.
        assertEquals(1, spinning.size());
        assertTrue(spinning.get(0));
        assertFalse(refreshItem(screen).isActionViewExpanded());

        File saved = screen.getFileStreamPath("Audio470988_playlist.json");
        // The delete succeeding shows the file was written during open, so its return after the
        // stop proves that stopping saves the list.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.run();
        assertTrue(saved.exists());

        // The restart shows what the saved file holds, not the list the screen held.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8")
                .replace("Episode 1", "Saved episode").getBytes("UTF-8"));
        controller.restart().resume();
        host.run();
        assertEquals("Saved episode", ScreenHost.title(screen, 4));
        // Still one request, so the restart read the saved file without fetching the feed.
        assertEquals(1, spinning.size());
    }

    @Test
    public void aRestartExpandsAgainWhenTheSavedListIsMissingOrADayOld() throws Exception
    {
        ActivityController<Audio470988> controller = open();
        controller.pause().stop();
        host.run();
        // With the saved file gone, the restart has to fetch, which the new episode title
        // confirms.
        assertTrue(screen.getFileStreamPath("Audio470988_playlist.json").delete());
        feed = feed("Episode 2");
        controller.restart().resume();
        host.run();
        assertEquals("Episode 2", ScreenHost.title(screen, 4));

        controller.pause().stop();
        host.run();
        feed = feed("Episode 3");
        // The saved list as if written two days ago.
        File saved = screen.getFileStreamPath("Audio470988_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Moves the saved time back two days in milliseconds (2 × 86,400,000), past a day old, so
        // the restart fetches again.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        controller.restart().resume();
        host.run();
        assertEquals("Episode 3", ScreenHost.title(screen, 4));
        // Three fetches in all: open, the restart with no file, and the restart with the old file.
        assertEquals(3, spinning.size());
    }

    @Test
    public void anUnreachableFeedStopsTheRefreshSpinner()
    {
        server.stop(0);
        // Clearing the field lets stopServer skip the server that was already stopped.
        server = null;
        open();
        // The failed fetch leaves the list manager in ERROR_EXPANDING and the spinner collapsed.
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio470988_PlaylistManager.getStatus(screen));
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void refreshExpandsTheFeedAgain()
    {
        screen = host.open(Audio470988.class).get();
        feed = feed("Episode 2");
        screen.onOptionsItemSelected(refreshItem(screen));
        host.run();
        assertEquals(2, spinning.size());
        // The second entry is the refresh's request, which was answered while the spinner showed.
        assertTrue(spinning.get(1));
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals("Episode 2", ScreenHost.title(screen, 4));
    }

    @Test
    public void aRotationWhileABundledTracksInfoLoadsKeepsTheScreen()
    {
        ActivityController<Audio470988> controller = open();
        // Starts the info load for bundled row 0, then recreates the screen while that load is
        // still pending.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
        screen = controller.recreate().get();
        // Android shows the saved dialog 3 on the new screen before its list is loaded; Robolectric
        // keeps shown dialogs out of the saved state, so the test shows it.
        screen.showDialog(3);
        host.run();
        assertEquals("Intro", ScreenHost.title(screen, 0));
    }

    @Test
    public void aRefreshKeepsThePausedTrackToResume()
    {
        screen = host.open(Audio470988.class).get();
        host.tap(screen, 1);
        // Pauses the Outro track; after the refresh, the play button must resume that same track.
        screen.findViewById(R.id.pause).performClick();
        host.run();
        screen.onOptionsItemSelected(refreshItem(screen));
        host.run();
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals("Outro", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    /** As host.open, with the screen known while its feed is fetched. */
    private ActivityController<Audio470988> open()
    {
        // Unlike host.open, this assigns the screen before host.run, so the feed handler can read
        // the refresh item while the fetch that setup began is waited on.
        ActivityController<Audio470988> controller = Robolectric.buildActivity(Audio470988.class).setup();
        screen = controller.get();
        host.run();
        return controller;
    }

    private static String feed(String episode)
    {
        // A one-item RSS 2.0 feed in which only the episode title varies; the enclosure points at
        // an audio file on the same server.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Cast</title>"
                + "<item><title>" + episode + "</title><description>An episode</description>"
                + "<enclosure url=\"http://localhost:8080/files/episode.ogg\" type=\"audio/ogg\" length=\"1\"/>"
                + "</item></channel></rss>";
    }

    private static MenuItem refreshItem(Audio470988 screen)
    {
        return ScreenHost.menu(screen).findItem(R.id.refresh);
    }

    private int count()
    {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }
}
