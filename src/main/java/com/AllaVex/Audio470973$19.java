package com.AllaVex;

import android.widget.Toast;

final class Audio470973$19 implements Runnable
{

    Audio470973$19(Audio470973 audio470973)
    {
        audio = audio470973;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio470973 audio;
}
