/*
 * Receives the result of a tag lookup for one item and shows it in Audio626065's track info
 * dialog. Dialog 3 is closed first. Title and description always come from the item, and artist,
 * album and year come from the result. The loader is cleared just before dialog 2 is shown.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626065TrackInfoLoadedListener implements TrackInfoListener {
    final Audio626065 owner;
    final AudioItem item;

    Audio626065TrackInfoLoadedListener(Audio626065 a, AudioItem b) {
        this.owner = a;
        this.item = b;
    }
    
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio626065.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result means no tags were found. The three fields become empty strings so that
        // values from a previously shown item are not kept.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio626065.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio626065.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }

}
