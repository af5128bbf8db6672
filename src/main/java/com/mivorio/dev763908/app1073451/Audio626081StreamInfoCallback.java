/*
 * Handles the result of a Downloader request for a stream. A loaded StreamMetadata goes with the
 * item to the activity's stream track info display. On error, only metadata types -3 and -1 keep
 * the returned HTML in lastBadHtml.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626081StreamInfoCallback implements Downloader.Callback {
	final Audio626081 activity;
	final AudioItem item;
	
	Audio626081StreamInfoCallback(Audio626081 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		Audio626081.showStreamTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String html, int metadataType) {
		switch (metadataType) {
		case -3 :
		case -1 :
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	
}
