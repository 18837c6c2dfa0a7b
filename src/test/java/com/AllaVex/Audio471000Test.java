/*
 * Robolectric tests of the Audio471000 screen: a row tap, and a launch that auto-plays a track
 * followed by a rotation, which must keep the track picked after the launch.
 */
package com.AllaVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        assertEquals("Jingle A", ScreenHost.title(screen, 0));
        host.tap(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Jingle B", host.audioService.getCurrentItem().title);
        assertEquals("Jingle B", ScreenHost.text(screen, R.id.track_title));
    }

    @Test
    public void aRotationAfterAnAutoPlayLaunchKeepsTheTrackPickedSince()
    {
        // Opening with 1 makes the screen play row 1 at launch, as the first assertion shows.
        ActivityController<Audio471000> controller = host.open(Audio471000.class, 1);
        assertEquals("Jingle B", host.audioService.getCurrentItem().title);
        host.tap(controller.get(), 0);
        // If the recreated screen applied the launch's auto-play again, the service would switch
        // back to Jingle B and the assertion would fail.
        controller.recreate();
        host.run();
        assertEquals("Jingle A", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }
}
