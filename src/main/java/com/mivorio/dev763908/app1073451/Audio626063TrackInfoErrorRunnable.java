/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626063TrackInfoErrorRunnable implements Runnable {

	final Audio626063 activity;
	
	Audio626063TrackInfoErrorRunnable(Audio626063 audio626063) {
		activity = audio626063;
	}

	@Override
	public final void run() {
                	activity.removeDialog(3);
                	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
