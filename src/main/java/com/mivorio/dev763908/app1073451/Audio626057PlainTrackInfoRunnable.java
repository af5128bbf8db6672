/*
 * Shows Audio626057's track-info dialog using only the item's own title and description. It
 * removes dialog 3 and calls both clear helpers, then blanks artist, album, year and shoutcast
 * text, resets the scroll helper, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626057PlainTrackInfoRunnable implements Runnable {
   final Audio626057 owner;
   final AudioItem item;
   
   Audio626057PlainTrackInfoRunnable(Audio626057 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
      return;
   }
   
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio626057.clearPendingTrackInfoItem(this.owner);
      Audio626057.clearTrackInfoTask(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio626057.resetTrackInfoScroll(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      return;
   }
}
