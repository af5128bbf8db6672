/*
 * Forwards the outcome of a stream-metadata download for one AudioItem. A result goes, with the
 * item, to Audio626059.showStreamTrackInfo. An error can at most record its content in
 * owner.lastBadHtml and changes nothing else.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626059StreamInfoCallback implements Downloader.Callback {
   final Audio626059 owner;
   final AudioItem item;
   
   Audio626059StreamInfoCallback(Audio626059 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
      return;
   }
   
   @Override
   public final void onLoaded(StreamMetadata result) {
      Audio626059.showStreamTrackInfo(this.owner, this.item, result);
      return;
   }
   
   @Override
   public final void onError(String content, int code) {
      // Only the codes -3 and -1 keep the returned content
      if((code == -3) || (code == -1)) {
         this.owner.lastBadHtml = content;
      }
      
      return;
   }
}
