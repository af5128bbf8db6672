package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

/**
 * Runnable that closes the wait dialog and tells the user
 * that the track info could not be obtained.
 */
final class Audio626064TrackInfoErrorRunnable
implements Runnable
{
	final Audio626064 owner;

	Audio626064TrackInfoErrorRunnable(Audio626064 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog calls and the Toast need the main thread, so this runnable must be posted there.
		owner.removeDialog(3);
		Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG)
			 .show();
	}
}
