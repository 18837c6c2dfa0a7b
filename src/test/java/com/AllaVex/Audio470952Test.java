package com.AllaVex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio470952Test
{
    private final ScreenHost host = new ScreenHost();

    @Test
    public void aRowTapPlaysThatTrack()
    {
        Audio470952 screen = host.open(Audio470952.class).get();
        assertEquals("Tone A", ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
