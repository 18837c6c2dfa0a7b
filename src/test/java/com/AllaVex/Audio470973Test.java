package com.AllaVex;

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
        assertEquals("Signal 1", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Signal 2", host.audioService.getCurrentItem().title);
        assertEquals("Signal 2", ScreenHost.text(screen, R.id.track_title));
    }
}
