/*
 * Holds only its owner screen. Each run removes dialog 3 and then shows the long toast, in that
 * order and without checking whether the dialog is open.
 */
package com.fenvivo.edotarisnafullmp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info couldn't be fetched.
 */
final class TrackInfoErrorTask implements Runnable
{
	final Audio281709 owner;

	TrackInfoErrorTask(Audio281709 owner)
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
