package com.AllaVex;

import android.widget.Toast;

final class Audio470964ToastRunnable
    implements Runnable
{

    final Audio470964 owner;

    Audio470964ToastRunnable(Audio470964 audio470964)
    {
        owner = audio470964;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
