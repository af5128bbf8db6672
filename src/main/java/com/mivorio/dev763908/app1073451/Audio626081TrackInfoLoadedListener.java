/*
 * Fills the activity's track info fields when a TrackInfo lookup for the item completes. Title and
 * description come from the item, and shoutcast is always blank. Dialog 3 is removed first and
 * dialog 2 shown last.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626081TrackInfoLoadedListener implements TrackInfoListener {
	final Audio626081 activity;
	final AudioItem item;
	
	Audio626081TrackInfoLoadedListener(Audio626081 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		
		Audio626081.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the info display, with blank artist, album and year next to
		// the item's title and description.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio626081.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio626081.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
