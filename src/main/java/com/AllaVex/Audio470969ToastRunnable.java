/*
 * Removes the owner activity's dialog 3, then shows a long toast with the unable_to_get_track_info
 * string, using the owner as context.
 */
package com.AllaVex;

import android.widget.Toast;

final class Audio470969ToastRunnable implements Runnable
{
	final Audio470969 owner;

	Audio470969ToastRunnable(final Audio470969 owner)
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
