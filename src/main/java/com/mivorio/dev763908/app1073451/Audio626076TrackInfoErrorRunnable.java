/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626076TrackInfoErrorRunnable
	implements Runnable
{
	final Audio626076 audio;

	Audio626076TrackInfoErrorRunnable(Audio626076 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
