/*
 * Runnable that shows track info for an AudioItem without loaded metadata: it closes dialog 3,
 * clears the owner's pending item and task, fills the fields and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626073PlainTrackInfoRunnable implements Runnable {

    final Audio626073 owner;
    final AudioItem item;

    Audio626073PlainTrackInfoRunnable(Audio626073 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio626073.clearPendingTrackInfoItem(owner);
        Audio626073.clearTrackInfoTask(owner);

        // Artist, album, year and stream text are blanked rather than left from a previous track.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio626073.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
