/*
 * TrackInfoListener that, when metadata arrives, removes dialog 3 and clears the pending item,
 * takes title and description from the AudioItem and artist, album and year from the TrackInfo
 * (blank when it is null), clears shoutcast text and scroll offset, then clears the loader and
 * opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626063TrackInfoLoadedListener implements TrackInfoListener {

	final Audio626063 activity;

	final AudioItem item;
	
	Audio626063TrackInfoLoadedListener(Audio626063 audio626063, AudioItem audioitem) {
		activity = audio626063;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio626063.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio626063.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio626063.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
