package com.AllaVex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio470958$19
  implements Runnable
{
  final Audio470958 this$0;
  
  Audio470958$19(Audio470958 paramAudio470958)
  {
    this.this$0 = paramAudio470958;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
