/*
 * Closes dialog 3 and shows a long "unable to get track info" toast; it leaves infoTask and
 * trackInfoItem untouched.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio470973ToastRunnable implements Runnable
{

    Audio470973ToastRunnable(Audio470973 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio470973 owner;
}
