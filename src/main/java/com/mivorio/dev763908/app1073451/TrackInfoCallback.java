/*
 * Completes a track-info lookup for one item: it closes dialog 3, fills artist, album and year
 * from the TrackInfo, takes title and description from the item, clears the pending lookup state
 * and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio626067 audio;
    final AudioItem item;

    TrackInfoCallback(Audio626067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the lookup dialog, dialog 2 shows the track info
        audio.removeDialog(3);
        Audio626067.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result gives the same empty artist, album and year that AudioResetRunnable sets.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio626067.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio626067.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
