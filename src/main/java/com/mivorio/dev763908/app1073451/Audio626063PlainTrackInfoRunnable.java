/*
 * Runnable that shows track details taken from the AudioItem alone: it removes dialog 3, clears
 * the activity's pending item and loader, copies the item's title and description, blanks artist,
 * album, year and shoutcast text, resets the scroll offset, marks the info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626063PlainTrackInfoRunnable implements Runnable {

	final Audio626063 activity;

	final AudioItem item;
	
	Audio626063PlainTrackInfoRunnable(Audio626063 audio626063, AudioItem audioitem) {
		activity = audio626063;
		item = audioitem;
	}

	@Override
	public final void run() {
                	activity.removeDialog(3);
                	Audio626063.clearPendingTrackInfoItem(activity);
					Audio626063.clearTrackInfoTask(activity);
                	activity.trackInfoTitle = item.title;
                	activity.trackInfoArtist = "";
                	activity.trackInfoAlbum = "";
                	activity.trackInfoYear = "";
                	activity.trackInfoShoutcast = "";
                	activity.trackInfoDescription = item.description;
                	Audio626063.resetTrackInfoScroll(activity);
                	activity.showingTrackInfo = true;
                	activity.showDialog(2);
	}
}
