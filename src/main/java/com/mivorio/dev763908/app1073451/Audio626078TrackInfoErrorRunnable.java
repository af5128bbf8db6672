/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626078TrackInfoErrorRunnable implements Runnable {
	Audio626078TrackInfoErrorRunnable(Audio626078 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
			show();
	}
	
	private final Audio626078 outer;
}
