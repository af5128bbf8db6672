/*
 * Forwards loaded stream metadata for one item to Audio626065.showStreamTrackInfo. On an error
 * with code -1 or -3 it stores the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626065StreamInfoCallback implements Downloader.Callback {
    @Override public final void onError(String a, int b) {
        if (b == -3 || b == -1)
            this.owner.lastBadHtml = a;
    }
    
    final Audio626065 owner;
    final AudioItem item;

    Audio626065StreamInfoCallback(Audio626065 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override public final void onLoaded(StreamMetadata loadResult) {
    	Audio626065.showStreamTrackInfo(this.owner, this.item, loadResult);
    }

}
