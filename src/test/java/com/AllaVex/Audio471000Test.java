package com.AllaVex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio471000Test
{
    private final ScreenHost host = new ScreenHost();

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio471000 screen = host.open(Audio471000.class).get();
        assertEquals("Jingle A", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Jingle B", host.audioService.getCurrentItem().title);
        assertEquals("Jingle B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
