/*
 * Runnable that removes dialog 3 on the outer object and shows a long toast with the
 * unable_to_get_track_info string; the outer object is passed to Toast.makeText as its Context.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626079TrackInfoErrorRunnable implements Runnable {

	Audio626079TrackInfoErrorRunnable(final Audio626079 audio626079) {
		outer = audio626079;
	}

	@Override
	public final void run() {
		//unable to get track info
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio626079 outer;
}
