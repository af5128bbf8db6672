/*
 * Handles a finished track-info lookup for one item: closes dialog 3, fills the activity's
 * track-info fields from the result and item, then opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio626062 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio626062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        Audio626062.clearPendingTrackInfoItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than
        // null.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio626062.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        // Unlike ResetDialogRunnable, the task is cleared after the fields are filled rather than
        // before.
        Audio626062.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
