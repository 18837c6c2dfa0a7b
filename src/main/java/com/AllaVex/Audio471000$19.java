package com.AllaVex;

import android.widget.Toast;

final class Audio471000$19
  implements Runnable
{
  final com.AllaVex.Audio471000 audio;

  Audio471000$19( com.AllaVex.Audio471000 audio2)
  {
    this.audio = audio2;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dismisses dialog 3 and shows a toast. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText( audio, R.string.unable_to_get_track_info, 1 ).show();
  }
}
