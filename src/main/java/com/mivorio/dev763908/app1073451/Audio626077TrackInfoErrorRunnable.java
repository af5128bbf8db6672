/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626077TrackInfoErrorRunnable implements Runnable
{
	final Audio626077 owner;
	
	Audio626077TrackInfoErrorRunnable(Audio626077 audio)
	{
		super();
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
