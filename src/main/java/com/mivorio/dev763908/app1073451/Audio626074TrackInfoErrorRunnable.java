/*
 * Closes dialog 3 on the owner and shows a long toast that track info is unavailable.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626074TrackInfoErrorRunnable implements Runnable {
	final Audio626074 owner;

	Audio626074TrackInfoErrorRunnable(Audio626074 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
