/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626071TrackInfoErrorRunnable implements Runnable {
   final Audio626071 audio;

   Audio626071TrackInfoErrorRunnable(Audio626071 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
