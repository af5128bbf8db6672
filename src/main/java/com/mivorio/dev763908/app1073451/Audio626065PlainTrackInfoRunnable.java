/*
 * Shows an item's track info on Audio626065 without any lookup. It keeps only the title and
 * description, and empties artist, album, year and stream text so nothing from an earlier item
 * remains. Dialog 3 is closed, pending state and scroll are reset, and dialog 2 is shown.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626065PlainTrackInfoRunnable implements Runnable {
	
    final Audio626065 owner;
    final AudioItem item;
    
    Audio626065PlainTrackInfoRunnable(Audio626065 a, AudioItem item) {
    	this.owner = a;
    	this.item = item;
    }

	@Override public final void run() {
        this.owner.removeDialog(3);
        Audio626065.clearPendingTrackInfoItem(this.owner);
        Audio626065.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio626065.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}

}
