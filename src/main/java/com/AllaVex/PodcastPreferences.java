/*
 * Always returns STREAM as the player type, whatever the context holds.
 */
package com.AllaVex;

import android.content.Context;

/** Player preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
