/*
 * TrackInfoListener bound to one owner and AudioItem; when info arrives it closes dialog 3, writes
 * title, artist, album, year and description into the owner's trackInfo fields, blanks the stream
 * text, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626073TrackInfoLoadedListener implements TrackInfoListener {

    final Audio626073 owner;
    final AudioItem item;

    Audio626073TrackInfoLoadedListener(Audio626073 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        Audio626073.clearPendingTrackInfoItem(owner);

        owner.trackInfoTitle = item.title;
        // With null info the three metadata fields become empty strings, so the dialog still
        // opens.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio626073.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;

        Audio626073.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }
}
