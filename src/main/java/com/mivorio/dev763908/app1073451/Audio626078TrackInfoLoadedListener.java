/*
 * Receives tag data for one item and opens the info dialog. It closes dialog 3 and copies the
 * title and description from the item and the artist, album and year from the tags. It then blanks
 * the shoutcast text, resets the scroll, clears the running task and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626078TrackInfoLoadedListener implements TrackInfoListener {
	Audio626078TrackInfoLoadedListener(Audio626078 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio626078.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, just with the three tag fields empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio626078.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio626078.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
	
	private final Audio626078 outer;
	
	private final AudioItem item;
}
