/*
 * Receives the result of a stream metadata download for one audio item and passes it to
 * Audio626067.showStreamTrackInfo; on failure it only keeps the response text for two result
 * codes.
 */
package com.mivorio.dev763908.app1073451;

final class AudioItemListener implements Downloader.Callback {
    final Audio626067 audio;
    final AudioItem item;

    AudioItemListener(Audio626067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        Audio626067.showStreamTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String html, int itemsFound) {
        // Keep the response text for the result codes -3 and -1
        if ((itemsFound == -3) || (itemsFound == -1)) {
            audio.lastBadHtml = html;
        }
    }

}
