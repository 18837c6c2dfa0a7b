package com.AllaVex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio470958Test
{
    private final ScreenHost host = new ScreenHost();

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio470958 screen = host.open(Audio470958.class).get();
        assertEquals("Low chime", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("High chime", host.audioService.getCurrentItem().title);
        assertEquals("High chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
