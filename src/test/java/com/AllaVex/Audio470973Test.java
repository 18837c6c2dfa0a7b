/*
 * Robolectric tests of the Audio470973 screen: a row tap, a start with a leftover list status in
 * its preferences, and stopping the screen while playback is paused.
 */
package com.AllaVex;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio470973Test
{
    private final ScreenHost host = new ScreenHost();

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio470973 screen = host.open(Audio470973.class).get();
        assertEquals("Signal 1", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Signal 2", host.audioService.getCurrentItem().title);
        assertEquals("Signal 2", ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void aFreshStartShowsTheListWhateverStatusAnEndedRunLeft()
    {
        // Stores an EXPANDING status in the preferences file the screen's list manager reads,
        // before the screen opens; the list must still show its first row.
        host.app.getSharedPreferences("com.example.audioplayer.Audio470973.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        Audio470973 screen = host.open(Audio470973.class).get();
        assertEquals("Signal 1", ScreenHost.title(screen, 0));
    }

    @Test
    public void stoppingTheScreenStopsThePausedTimeBlink()
    {
        ActivityController<Audio470973> controller = host.open(Audio470973.class);
        host.tap(controller.get(), 0);
        // Pausing starts the time blink, and host.run lets it get scheduled before the screen is
        // paused and stopped.
        controller.get().findViewById(R.id.pause).performClick();
        host.run();
        controller.pause().stop();
        // Advancing the looper half a second would hide the time view if the blink were still
        // running after stop; it is expected to stay visible.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.time_current).getVisibility());
    }
}
