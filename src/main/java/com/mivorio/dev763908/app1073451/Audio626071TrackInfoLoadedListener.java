/*
 * Listener that fills the activity's track-info fields from a loaded TrackInfo and the item, then
 * opens dialog 2. Title and description come from the item, and the shoutcast text is blanked. The
 * scroll, the pending item and the task are reset.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626071TrackInfoLoadedListener implements TrackInfoListener {
   final Audio626071 audio;
   final AudioItem item;

   Audio626071TrackInfoLoadedListener(Audio626071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio626071.clearPendingTrackInfoItem(this.audio);
      this.audio.trackTitle = this.item.title;
      // With no TrackInfo, artist, album and year are emptied rather than kept from an earlier
      // track.
      if(trackInfo != null) {
         this.audio.trackArtist = trackInfo.artist;
         this.audio.trackAlbum = trackInfo.album;
         this.audio.trackYear = trackInfo.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio626071.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      Audio626071.clearTrackInfoTask(this.audio);
      this.audio.showDialog(2);
   }
}
