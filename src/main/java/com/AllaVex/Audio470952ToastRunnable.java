/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio470952ToastRunnable
  implements Runnable
{
  final Audio470952 owner;
  
  Audio470952ToastRunnable(Audio470952 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
