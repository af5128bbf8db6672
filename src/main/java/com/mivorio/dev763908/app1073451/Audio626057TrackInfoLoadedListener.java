/*
 * Completes a tag lookup for Audio626057. It removes dialog 3, clears the pending item, and copies
 * the item's title and description plus the TrackInfo's artist, album and year. It then blanks the
 * shoutcast text, resets the scroll, sets showingTrackInfo, clears the task and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626057TrackInfoLoadedListener implements TrackInfoListener {
   final Audio626057 owner;
   final AudioItem item;
   
   Audio626057TrackInfoLoadedListener(Audio626057 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
      return;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio626057.clearPendingTrackInfoItem(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      // A null TrackInfo still opens the dialog, with the three tag fields left empty.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio626057.resetTrackInfoScroll(this.owner);
      this.owner.showingTrackInfo = true;
      Audio626057.clearTrackInfoTask(this.owner);
      this.owner.showDialog(2);
      return;
   }
}
