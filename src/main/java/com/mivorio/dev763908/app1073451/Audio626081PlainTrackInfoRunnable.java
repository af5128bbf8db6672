/*
 * Fills the activity's track info fields from the item alone, with artist, album, year and
 * shoutcast set blank. Before that it removes dialog 3 and clears the pending item and task, and
 * it shows dialog 2 last.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626081PlainTrackInfoRunnable implements Runnable {
	final Audio626081 activity;
	final AudioItem item;
	
	Audio626081PlainTrackInfoRunnable(Audio626081 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio626081.clearPendingTrackInfoItem(activity);
		Audio626081.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio626081.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
