/*
 * Closes the lookup dialog and shows the unable_to_get_track_info string as a long toast; no
 * track-info fields are reset.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final MivorioActivity audio;

    TrackInfoErrorRunnable(MivorioActivity audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is the lookup dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
