/*
 * Robolectric tests of the Audio470969 screen. One taps a row and checks the bound service and the
 * now-playing title; the other checks that a shuffle mode set here is read by another screen's
 * menu.
 */
package com.AllaVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio470969Test
{
    private final ScreenHost host = new ScreenHost();

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio470969 screen = host.open(Audio470969.class).get();
        // Row 0's title is checked first, so the tap below is known to land on the second entry.
        assertEquals("Short beep", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Long beep", host.audioService.getCurrentItem().title);
        assertEquals("Long beep", ScreenHost.text(screen, R.id.track_title));
    }

    /** The screen builds its strings from PACKAGE_PREFIX; the modes it stores are the ones every screen reads. */
    @Test
    public void theShuffleModeSetHereIsTheAppsMode()
    {
        Audio470969 screen = host.open(Audio470969.class).get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // A second screen opened through the same host reads the mode the first one stored, so its
        // shuffle-on item is expected to be checked.
        Audio470952 other = host.open(Audio470952.class).get();
        assertTrue(ScreenHost.menu(other).findItem(R.id.shuffle_mode_on).isChecked());
    }
}
