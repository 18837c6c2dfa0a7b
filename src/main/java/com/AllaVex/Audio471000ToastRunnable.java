/*
 * Tells the user, with the owner activity as the toast's context, that track info could not be
 * fetched.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio471000ToastRunnable
  implements Runnable
{
  final Audio471000 owner;

  Audio471000ToastRunnable( Audio471000 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dismisses dialog 3 and shows a toast.
    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
