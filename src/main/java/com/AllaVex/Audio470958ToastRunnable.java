/*
 * Closes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio470958ToastRunnable
  implements Runnable
{
  final Audio470958 owner;
  
  Audio470958ToastRunnable(Audio470958 owner)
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
