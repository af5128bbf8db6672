/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched; no track info field changes.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626081TrackInfoErrorRunnable implements Runnable {
	final Audio626081 activity;
	
	Audio626081TrackInfoErrorRunnable(Audio626081 activity) {
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
