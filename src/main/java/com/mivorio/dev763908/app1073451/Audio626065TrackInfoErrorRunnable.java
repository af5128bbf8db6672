/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string. It
 * runs as a posted task.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626065TrackInfoErrorRunnable implements Runnable {
	
    final Audio626065 owner;
    
    Audio626065TrackInfoErrorRunnable(Audio626065 a) {
    	this.owner = a;
    }

	@Override public final void run() {
        this.owner.removeDialog(3);
        Toast
        .makeText(
                this.owner, 
                com.mivorio.dev763908.app1073451.R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG)
        .show();
	}

}
