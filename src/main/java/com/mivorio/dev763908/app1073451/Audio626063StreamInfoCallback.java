/*
 * Downloader callback tied to one activity and one AudioItem: loaded stream metadata is handed to
 * Audio626063.showStreamTrackInfo, and an error with code -3 or -1 stores its message in
 * lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626063StreamInfoCallback implements Downloader.Callback {

	final Audio626063 activity;

	final AudioItem item;
	
	Audio626063StreamInfoCallback(Audio626063 audio626063, AudioItem audioitem) {
		activity = audio626063;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata) {
		Audio626063.showStreamTrackInfo(activity, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			activity.lastBadHtml = s;
		}
	}
}
