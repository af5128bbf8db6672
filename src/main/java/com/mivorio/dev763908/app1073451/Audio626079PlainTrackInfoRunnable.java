/*
 * Runnable that fills the outer object's track-info fields from the AudioItem alone, with artist,
 * album, year and stream text set to empty strings. It clears the pending item, the loader and the
 * scroll offset, marks the info as showing, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626079PlainTrackInfoRunnable implements Runnable {

	Audio626079PlainTrackInfoRunnable(final Audio626079 audio626079, final AudioItem ai) {
		outer = audio626079;
		item = ai;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio626079.clearPendingTrackInfoItem(outer);
		Audio626079.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio626079.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	private final Audio626079 outer;
	private final AudioItem item;
}
