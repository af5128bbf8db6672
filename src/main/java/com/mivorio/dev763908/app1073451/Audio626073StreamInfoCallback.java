/*
 * Downloader callback that forwards loaded stream metadata and its AudioItem to
 * Audio626073.showStreamTrackInfo.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626073StreamInfoCallback implements Downloader.Callback {

    final Audio626073 owner;
    final AudioItem item;

    Audio626073StreamInfoCallback(Audio626073 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata info) {
        Audio626073.showStreamTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String filename, int rc) {
        // Codes -3 and -1 store the filename argument in the owner's lastBadHtml; any other code
        // changes nothing.
        if ((rc == -3) ||
                (rc == -1)) {
            owner.lastBadHtml = filename;
        }
    }
}
