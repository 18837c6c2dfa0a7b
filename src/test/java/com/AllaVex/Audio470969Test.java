package com.AllaVex;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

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
        assertEquals("Short beep", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Long beep", host.audioService.getCurrentItem().title);
        assertEquals("Long beep", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /** The screen builds its strings from PACKAGE_PREFIX; the modes it stores are the ones every screen reads. */
    @Test
    public void theShuffleModeSetHereIsTheAppsMode()
    {
        Audio470969 screen = host.open(Audio470969.class).get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        Audio470952 other = host.open(Audio470952.class).get();
        assertTrue(((Toolbar) other.findViewById(R.id.action_bar)).getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }
}
