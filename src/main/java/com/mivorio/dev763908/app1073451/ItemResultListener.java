/*
 * Passes the downloader's result for one audio item to the activity, showing stream metadata on
 * success.
 */
package com.mivorio.dev763908.app1073451;

final class ItemResultListener implements Downloader.Callback {
    final Audio626062 audio;
    final AudioItem item;

    ItemResultListener(Audio626062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        Audio626062.showStreamTrackInfo(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; any other error code leaves lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
