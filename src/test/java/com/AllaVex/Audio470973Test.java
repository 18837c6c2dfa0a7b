package com.AllaVex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("Signal 1", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Signal 2", host.audioService.getCurrentItem().title);
        assertEquals("Signal 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
