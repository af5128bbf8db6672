/*
 * Runnable that fills the owner's trackInfo fields from an AudioItem alone and opens dialog 2
 * after closing dialog 3.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626074PlainTrackInfoRunnable implements Runnable {
	final Audio626074 owner;
	final AudioItem item;

	Audio626074PlainTrackInfoRunnable(Audio626074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio626074.clearPendingTrackInfoItem(owner);
		Audio626074.clearTrackInfoTask(owner);
		// Only title and description have a source here; the rest are set empty.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio626074.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
