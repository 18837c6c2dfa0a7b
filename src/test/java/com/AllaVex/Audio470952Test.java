/*
 * Drives the Audio470952 screen under Robolectric through a ScreenHost that opens screens, taps
 * rows and runs pending work. The host exposes one audio service that all screens opened from it
 * share. Because of this, a track started on Audio470958 is still playing when this screen opens.
 * Each test acts through views, menu items or listeners, then calls host.run so posted work
 * finishes before it checks the service, the screen's labels, its stored modes, toasts or started
 * intents. Helpers at the end build a playing screen, read the service's play order, and check
 * which of play or pause is shown.
 */
package com.AllaVex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio470952Test
{
    /**
     * JUnit makes a new instance of the test class for each test, so every test starts with a
     * fresh host and service.
     */
    private final ScreenHost host = new ScreenHost();

    @Test
    public void itOpensShowingItsTracksAndTheIdleControls()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
        // The list has five rows; the last one, row 4, is the live stream.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live stream", ScreenHost.title(screen, 4));
        assertEquals("No track playing", ScreenHost.text(screen, R.id.track_title));
        // With nothing loaded, the total time is expected to read 0:00 rather than a placeholder.
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertPlayButtonShown(screen, true);
    }

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        assertEquals("Tone A", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone B", ScreenHost.text(screen, R.id.track_title));
        // In m:ss, 0:10 is a ten-second track: 10000 ms gives 10 s, which is 0 minutes and 10
        // seconds.
        assertEquals("0:10", ScreenHost.text(screen, R.id.time_total));
        assertPlayButtonShown(screen, false);
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResumeTheTrack()
    {
        Audio470952 screen = playing(0);
        click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertPlayButtonShown(screen, true);
        click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // After resuming, the service still holds Tone A, so play continues the paused track
        // rather than starting another one.
        assertEquals("Tone A", host.audioService.getNowPlayingText());
        assertPlayButtonShown(screen, false);
    }

    @Test
    public void nextAndPrevStepTheServiceThroughTheList()
    {
        Audio470952 screen = playing(0);
        // Next then prev comes back to the first row, and playback keeps running through both
        // steps.
        click(screen, R.id.next);
        assertEquals("Tone B", ScreenHost.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A", ScreenHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void whileAnotherScreenPlaysNextOnlyMovesTheCurrentRowThatPlayThenStarts()
    {
        // Low chime from the other screen is now playing in the shared service before this screen
        // opens.
        host.tap(host.open(Audio470958.class).get(), 0);
        Audio470952 screen = host.open(Audio470952.class).get();
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertEquals("Low chime", host.audioService.getNowPlayingText());
        // Two next clicks move only this screen's current row, to row 1 (bold); the service keeps
        // playing the other screen's track.
        assertEquals(Typeface.BOLD, titleStyle(screen, 1));
        // Play then starts the row that next selected, which replaces the other screen's track.
        click(screen, R.id.play);
        assertEquals("Tone B", ScreenHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void anAutoPlayLaunchLeavesAnotherScreensTrackPlaying()
    {
        host.tap(host.open(Audio470958.class).get(), 0);
        // The second argument asks for an auto-play launch, as the test name says; the assertions
        // check that it does not replace the track already playing.
        host.open(Audio470952.class, 1);
        assertEquals("Low chime", host.audioService.getNowPlayingText());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack()
    {
        Audio470952 screen = playing(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true stands in for a drag to 4000 ms.
        // host.run lets the seek and the label update finish; 4000 ms reads as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();
        assertEquals(4000, host.audioService.getPosition());
        assertEquals("0:04", ScreenHost.text(screen, R.id.time_current));
    }

    @Test
    public void theIndicatorsToggleShuffleAndCycleRepeatWithAToast()
    {
        Audio470952 screen = playing(0);
        String sequential = order();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The modes are stored in shared preferences under PLAYLIST_MODE and REPEAT_MODE, as the
        // strings checked below show.
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
        // Shuffle reorders the list that plays; a shuffle may keep the order, so it is turned on again.
        for(int i = 0; i < 10 && order().equals(sequential); i++)
        {
            // Turning shuffle off and on again reshuffles. The loop stops after 10 tries, so a
            // list that keeps its order every time makes the next assertion fail instead of
            // looping forever.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
        }
        assertNotEquals(sequential, order());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes(screen).getString("PLAYLIST_MODE", null));

        // Each click moves repeat one step: ONE_TRACK, then ALL_TRACKS, then off. Each step shows
        // its own toast.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes(screen).getString("REPEAT_MODE", null));
    }

    @Test
    public void afterShuffleTheRowsShowTheNewOrderAndATapPlaysItsRow()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        click(screen, R.id.indicator_shuffle);
        StringBuilder rows = new StringBuilder();
        for(int i = 0; i < 5; i++)
        {
            rows.append(ScreenHost.title(screen, i)).append('|');
        }
        // Both strings end each title with '|', so the rows shown must match the service's play
        // order exactly.
        assertEquals(order(), rows.toString());
        String shown = ScreenHost.title(screen, 1);
        host.tap(screen, 1);
        // A tap plays the track shown in the row, not the track that had that index before the
        // shuffle.
        assertEquals(shown, host.audioService.getNowPlayingText());
    }

    @Test
    public void theMenuSetsShuffleAndRepeatAndShowsThemChecked()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        screen.onOptionsItemSelected(ScreenHost.menu(screen).findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(ScreenHost.menu(screen).findItem(R.id.repeat_mode_all));
        // Menu choices set the modes without a toast, unlike the indicator clicks above.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The menu is rebuilt so that the checked states reflect the modes just set, not the
        // states of the first menu.
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(ScreenHost.menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenHost.menu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextWithTheWebLink()
    {
        Audio470952 screen = playing(3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Row 3 is a remote file. The shared text is "Listening to " plus the now-playing text,
        // which here includes the file's web address.
        assertEquals("Listening to Remote file http://localhost:8080/files/remote_470952.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromARowsContextMenuSendsThatRowsText()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        // The item comes from row 1's own context menu, so the shared text names that row's track
        // even though nothing is playing.
        screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Nothing has been played, so the menu item only reports that no track is playing.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenuStopsPlaybackAndResetsTheControls()
    {
        Audio470952 screen = playing(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(host.audioService.isStopped());
        // After a stop the title is empty, unlike the "No track playing" text shown on a fresh
        // open.
        assertEquals("", ScreenHost.text(screen, R.id.track_title));
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
        assertPlayButtonShown(screen, true);
    }

    @Test
    public void aRotationKeepsThePlayingTrackOnScreen()
    {
        ActivityController<Audio470952> controller = host.open(Audio470952.class);
        host.tap(controller.get(), 1);
        // recreate stands in for a rotation. host.run lets the new screen reconnect to the service
        // before its labels and rows are checked.
        Audio470952 screen = controller.recreate().get();
        host.run();
        assertEquals("Tone B", ScreenHost.text(screen, R.id.track_title));
        assertPlayButtonShown(screen, false);
        assertEquals(Typeface.BOLD, titleStyle(screen, 1));
        assertTrue(host.audioService.isPlaying());
    }

    /** The screen, opened, with that row tapped and its track playing. */
    private Audio470952 playing(int row)
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        host.tap(screen, row);
        return screen;
    }

    /** The titles of the service's list, in the order it plays them. */
    private String order()
    {
        // Reads the service's list, which shuffle reorders, rather than the rows shown on screen.
        Playlist list = host.audioService.getPlaylist();
        StringBuilder titles = new StringBuilder();
        for(int i = 0; i < list.size(); i++)
        {
            titles.append(list.getItem(i).title).append('|');
        }
        return titles.toString();
    }

    private void click(Audio470952 screen, int id)
    {
        // host.run after the click lets work posted by the click finish before the caller asserts.
        screen.findViewById(id).performClick();
        host.run();
    }

    private static int titleStyle(Audio470952 screen, int row)
    {
        // The style is read from the row's title typeface: BOLD for the current track, NORMAL
        // otherwise.
        return ((TextView) ScreenHost.row(screen, row).findViewById(R.id.row_title)).getTypeface().getStyle();
    }

    private static SharedPreferences modes(Audio470952 screen)
    {
        // The modes are stored in the preferences file read here, whose name is not this screen's
        // class name.
        return screen.getSharedPreferences("com.AllaVex.AudioActivity", Context.MODE_PRIVATE);
    }

    private static void assertPlayButtonShown(Audio470952 screen, boolean shown)
    {
        // Exactly one of play and pause is visible, so each call checks both buttons.
        assertEquals(shown, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(!shown, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
