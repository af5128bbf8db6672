/*
 * Closes dialog 3, drops the pending track-info lookup and its task, then reopens dialog 2 with
 * only the item's own title and description.
 */
package com.mivorio.dev763908.app1073451;

final class ResetDialogRunnable implements Runnable {
    final Audio626062 audio;
    final AudioItem item;

    ResetDialogRunnable(Audio626062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
		this.audio.removeDialog(3);
        Audio626062.clearPendingTrackInfoItem(this.audio);
        Audio626062.clearTrackInfoTask(this.audio);
        // Artist, album, year and shoutcast are blanked to empty strings so values from an earlier
        // lookup are not shown.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio626062.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
