/*
 * Removes dialog 3 on its Audio626059 owner and shows the unable_to_get_track_info string as a
 * long Toast, using the owner as the Toast's Context.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626059TrackInfoErrorRunnable implements Runnable {
   final Audio626059 owner;
   
   Audio626059TrackInfoErrorRunnable(Audio626059 audio) {
      this.owner = audio;
      return;
   }
   
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      return;
   }
}
