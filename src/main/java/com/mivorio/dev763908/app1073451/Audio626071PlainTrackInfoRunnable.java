/*
 * Runnable that shows track info without looked-up metadata. It removes dialog 3, clears the
 * pending item and task, and sets trackTitle and trackDescription from the item. It blanks the
 * artist, album, year and shoutcast fields, zeroes the scroll and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626071PlainTrackInfoRunnable implements Runnable {
   final Audio626071 audio;
   final AudioItem item;

   Audio626071PlainTrackInfoRunnable(Audio626071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio626071.clearPendingTrackInfoItem(this.audio);
      Audio626071.clearTrackInfoTask(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio626071.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
