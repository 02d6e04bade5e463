package com.fenvivo.edotarisnafullmp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info couldn't be fetched.
 */
final class Audio281709$19	implements Runnable
{
	final Audio281709 owner;

	Audio281709$19(Audio281709 arg1)
	{
		super();
		this.owner = arg1;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
