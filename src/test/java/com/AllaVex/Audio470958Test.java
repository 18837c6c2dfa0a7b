/*
 * Checks the Audio470958 screen under Robolectric through a ScreenHost whose audio service is
 * shared by the screens it opens. One test taps a row and checks that the service and the title
 * label hold that track. The other starts row 0, then makes an auto-play launch of the same screen
 * for row 1 and checks that row 0's track keeps playing.
 */
package com.AllaVex;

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
        assertEquals("Low chime", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("High chime", host.audioService.getCurrentItem().title);
        assertEquals("High chime", ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void anAutoPlayLaunchLeavesThisListsPlayingTrack()
    {
        host.tap(host.open(Audio470958.class).get(), 0);
        host.open(Audio470958.class, 1);
        assertEquals("Low chime", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }
}
