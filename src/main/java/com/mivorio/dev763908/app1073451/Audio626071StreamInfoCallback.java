/*
 * Downloader callback for one audio activity and item: a load passes the stream metadata to
 * Audio626071.showStreamTrackInfo, and an error with code -3 or -1 stores the returned text in
 * lastBadHtml.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626071StreamInfoCallback implements Downloader.Callback {
   final Audio626071 audio;
   final AudioItem item;

   Audio626071StreamInfoCallback(Audio626071 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      Audio626071.showStreamTrackInfo(this.audio, this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Keep the received page for these error codes
      if(errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
