/*
 * Ends a track-info request that has no tag data. It closes dialog 3, clears the owner's pending
 * item and task, and sets the title and description from the item with artist, album, year and
 * shoutcast blank. It then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626078PlainTrackInfoRunnable implements Runnable {
	Audio626078PlainTrackInfoRunnable(Audio626078 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio626078.clearPendingTrackInfoItem(outer);
		Audio626078.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio626078.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio626078 outer;
	
	private final AudioItem item;
}
