package com.AllaVex;

import android.widget.Toast;

final class Audio470969ToastRunnable implements Runnable
{
	final Audio470969 outer;

	Audio470969ToastRunnable(final Audio470969 audio)
	{
		this.outer = audio;

	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Only dialog 3 is removed; no track dialog is shown on this path.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
