/*
 * Dismisses the owner's dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio470964ToastRunnable
    implements Runnable
{

    final Audio470964 owner;

    Audio470964ToastRunnable(Audio470964 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
