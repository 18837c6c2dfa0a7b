package com.AllaVex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio470952ToastRunnable
  implements Runnable
{
  final Audio470952 this$0;
  
  Audio470952ToastRunnable(Audio470952 paramAudio470952)
  {
    this.this$0 = paramAudio470952;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
