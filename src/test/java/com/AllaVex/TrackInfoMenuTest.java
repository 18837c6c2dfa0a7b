/*
 * Drives the "Track info" item of a row's context menu on several screens. Tests register tags for
 * a bundled asset or a remote URL with the metadata retriever shadow, or start a local server on
 * port 8080 for stream status pages and 470988's feed, then call trackInfo. trackInfo long-presses
 * the row, picks the item, checks the progress dialog, waits for background tasks, and returns the
 * info dialog's visible texts joined by " | ", which each test compares with the whole expected
 * string.
 */
package com.AllaVex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Track info" from a row's context menu: dialog 3 while a task fetches, then dialog 2 with what
 * was found. Stream status pages come from a server on 127.0.0.1:8080, where the shipped stream
 * URL http://localhost:8080/stream points.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoMenuTest
{
    /**
     * The stream status block expected when no status is found, with every count at zero; "Stream"
     * and the text are separate views.
     */
    private static final String OFFLINE = "Stream | The stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
            + "Max listeners: 0\nBitrate: 0 kbps";
    /** 470988's podcast feed, an empty channel. */
    private static final String[] FEED = {"/files/feed.xml",
            "<rss version=\"2.0\"><channel><title>Feed</title></channel></rss>"};

    /**
     * A new host for each test, so every test starts with a fresh app and AudioService.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * Set only by tests that need a server; port 8080 is fixed, so a server left running would
     * make the next test's bind fail, hence the stop after each test.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if(server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsOn470952()
    {
        // Tags are registered after the screen opens but before the menu is used, which is when
        // the retriever reads them.
        Audio470952 screen = host.open(Audio470952.class).get();
        tag(screen, "Audio470952/playlist_900202_245788_470952/tone_a.ogg");
        assertEquals("Tone A | Artist | Band | Album | Record | Year | 1999 | Description | A 440 Hz tone",
                trackInfo(screen, 0));
    }

    @Test
    public void bundledTrackShowsItsTagsOn470958WithTheTagTitle()
    {
        Audio470958 screen = host.open(Audio470958.class).get();
        tag(screen, "Audio470958/playlist_900202_245788_470958/chime_low.ogg");
        // With tags present, the tag title "Song" is shown in place of the track's own title.
        assertEquals("Song | Artist | Band | Album | Record | Year | 1999 | Description | A 330 Hz tone",
                trackInfo(screen, 0));
    }

    /** 969, 973, 988 and 1000 get the tags as a song title with an empty stream status. */
    @Test
    public void bundledTrackShowsItsTagsAsTheSongTitleOn470969()
    {
        Audio470969 screen = host.open(Audio470969.class).get();
        tag(screen, "Audio470969/playlist_900202_245788_470969/beep_short.ogg");
        // Here the tags become one line: artist, an en dash, title, then album in parentheses
        // (Band – Song (Record)); the year is not shown.
        assertEquals("Short beep\n\nBand \u2013 Song (Record) | " + OFFLINE + " | Description | A 784 Hz tone",
                trackInfo(screen, 0));
    }

    @Test
    public void bundledTrackShowsItsTagsAsTheSongTitleOn470973()
    {
        Audio470973 screen = host.open(Audio470973.class).get();
        tag(screen, "Audio470973/playlist_900202_245788_470973/signal_1.ogg");
        assertEquals("Signal 1\n\nBand \u2013 Song (Record) | " + OFFLINE + " | Description | A 392 Hz tone",
                trackInfo(screen, 0));
    }

    @Test
    public void bundledTrackShowsItsTagsAsTheSongTitleOn470988() throws Exception
    {
        // 470988's list fetches its podcast feed from the server while the screen opens.
        server = ScreenHost.serve(FEED);
        Audio470988 screen = host.open(Audio470988.class).get();
        tag(screen, "Audio470988/playlist_900202_245788_470988/episode_intro.ogg");
        assertEquals("Intro\n\nBand \u2013 Song (Record) | " + OFFLINE + " | Description | A 262 Hz tone",
                trackInfo(screen, 0));
    }

    @Test
    public void bundledTrackShowsItsTagsAsTheSongTitleOn471000()
    {
        Audio471000 screen = host.open(Audio471000.class).get();
        tag(screen, "Audio471000/playlist_900202_245788_471000/jingle_a.ogg");
        assertEquals("Jingle A\n\nBand \u2013 Song (Record) | " + OFFLINE + " | Description | A 349 Hz tone",
                trackInfo(screen, 0));
    }

    @Test
    public void trackWithNoTagsShowsItsTitleAndDescriptionOnly()
    {
        Audio470973 screen = host.open(Audio470973.class).get();
        // No tags were registered, so only the title and description rows appear.
        assertEquals("Signal 1 | Description | A 392 Hz tone", trackInfo(screen, 0));
    }

    @Test
    public void liveStreamShowsTheSongAndTheServerStatus() throws Exception
    {
        // The body's fields are read in order: 12 listeners, 1 for online, peak 40, max 500, 9
        // unique, 128 kbps, then the rest, "Artist - Song, live", kept whole as the song title
        // despite its comma.
        server = ScreenHost.serve("/7.html", "<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>");
        Audio470952 screen = host.open(Audio470952.class).get();
        assertEquals("Live stream\n\nArtist - Song, live | Stream | The stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps | Description | A live stream",
                trackInfo(screen, 4));
    }

    /**
     * The server answers 404 for /7.html. 988 shows the stream's title alone; its error toast is
     * only for an asset it cannot open or a dialog 3 with no track.
     */
    @Test
    public void streamWithoutAStatusPageShowsItsTitleOnly() throws Exception
    {
        server = ScreenHost.serve(FEED);
        Audio470988 screen = host.open(Audio470988.class).get();
        // On 470988 the stream is row 3; no /7.html context exists, so the server answers 404.
        assertEquals("Live stream | Description | A live stream", trackInfo(screen, 3));
    }

    @Test
    public void aPageThatIsNotAStatusPageShowsTheStreamTitleOnly() throws Exception
    {
        // A page without the comma fields is treated as no status at all.
        server = ScreenHost.serve("/7.html", "<html><body>no status here</body></html>");
        Audio470952 screen = host.open(Audio470952.class).get();
        assertEquals("Live stream | Description | A live stream", trackInfo(screen, 4));
    }

    @Test
    public void remoteFileShowsItsTags()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        // Metadata registered under the remote file's URL; with no title tag, the row's title
        // "Remote file" is kept.
        DataSource source = DataSource.toDataSource("http://localhost:8080/files/remote_470952.ogg",
                new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Remote file | Artist | Band | Year | 2001 | Description | A downloadable file",
                trackInfo(screen, 3));
    }

    /**
     * Long-presses the row, picks "Track info" from its context menu, and checks dialog 3 while the
     * task runs. Returns the visible texts of dialog 2 once the task is done.
     */
    private String trackInfo(Activity screen, int position)
    {
        // The long press opens the row's context menu as a list dialog, whose first entry must be
        // "Track info".
        ScreenHost.row(screen, position).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        ShadowActivity shown = shadowOf(screen);
        // Dialog id 3 is the progress dialog shown while the lookup task runs.
        assertEquals(3, (int) shown.getLastShownDialogId());
        ProgressDialog progress = (ProgressDialog) shown.getDialogById(3);
        assertTrue(progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        // The task's result reaches the screen only after the executor drains and the main looper
        // runs.
        finishTasks();
        assertEquals(2, (int) shown.getLastShownDialogId());
        // Dialog 3 was removed, not just hidden, and dialog 2 replaced it.
        assertNull(shown.getDialogById(3));
        Dialog info = shown.getDialogById(2);
        assertTrue(info.isShowing());
        // Dropping the first three characters removes the " | " that precedes the first text.
        return texts(info.findViewById(R.id.scrollview), new StringBuilder()).substring(3);
    }

    /** Waits for the AsyncTasks started so far, then runs their results on the main thread. */
    private void finishTasks()
    {
        final CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this runnable runs
        // only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                done.countDown();
            }
        });
        try
        {
            // Fails after 20 s rather than hanging if a task never ends.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
        // Idles the main looper so the finished tasks' results, which dismiss dialog 3 and show
        // dialog 2, are applied.
        host.run();
    }

    private static StringBuilder texts(View view, StringBuilder out)
    {
        // A hidden view is skipped together with everything inside it.
        if(view.getVisibility() != View.VISIBLE)
        {
            return out;
        }
        if(view instanceof TextView)
        {
            // Any TextView, buttons included, adds " | " and its text in depth-first order.
            out.append(" | ").append(((TextView) view).getText());
        }
        else if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Gives the bundled file tags. Each openFd makes a new descriptor, so a data source is keyed by
     * the file's offset in the APK.
     */
    private static void tag(Activity screen, String asset)
    {
        // Without this, the key would name the descriptor object, which differs between this
        // openFd and the screen's own, and the tags would never match.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset)
            {
                return "apk@" + offset;
            }
        });
        DataSource source;
        try
        {
            AssetFileDescriptor afd = screen.getAssets().openFd(asset);
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is needed only to build the key, so it is closed at once.
            afd.close();
        }
        catch(java.io.IOException e)
        {
            throw new AssertionError(e);
        }
        // Four tags; trace: 470952 shows them as Artist, Band, Album, Record, Year, 1999 rows,
        // while 470969 and others fold title, artist and album into one line.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }
}
