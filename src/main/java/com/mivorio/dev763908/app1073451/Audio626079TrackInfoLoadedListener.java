/*
 * TrackInfoListener for one AudioItem. On a result it removes dialog 3, copies the item's title
 * and description and the tag's artist, album and year into the outer object's track-info fields,
 * resets scroll and pending state, and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626079TrackInfoLoadedListener implements TrackInfoListener {

	Audio626079TrackInfoLoadedListener(final Audio626079 audio626079, final AudioItem ai) {
		outer = audio626079;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio626079.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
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
		Audio626079.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio626079.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
	
	private final Audio626079 outer;
	private final AudioItem item;
}
