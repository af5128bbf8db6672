/*
 * Closes the owner's dialog 3 and shows a long toast that track info could not be fetched, with
 * the owner as Context.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

		final class Audio626072TrackInfoErrorRunnable implements Runnable {
			final Audio626072 owner;
			Audio626072TrackInfoErrorRunnable(Audio626072 obj) {
				owner = obj;
			}
			
			@Override
			public void run() {
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
			}
		}
