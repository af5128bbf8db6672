/*
 * TrackInfoListener for one AudioItem that copies the result into the owner's trackInfo fields,
 * takes title and description from the item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626074TrackInfoLoadedListener implements TrackInfoListener {
	final Audio626074 owner;
	final AudioItem item;

	Audio626074TrackInfoLoadedListener(Audio626074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		Audio626074.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and year empty instead of dereferencing it.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio626074.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio626074.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
