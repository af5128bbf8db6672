/*
 * Passes loaded stream metadata for one item to the owner's static showStreamTrackInfo. On error
 * it stores the first argument in lastFailedHtml, but only for result codes -3 and -1; any other
 * code leaves it unchanged.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626078StreamInfoCallback implements Downloader.Callback {
	Audio626078StreamInfoCallback(Audio626078 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata result) {
		Audio626078.showStreamTrackInfo(outer, item, result);
	}
	
	@Override
	public final void onError(String url, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			outer.lastFailedHtml = url;
		}
	}
	
	private final Audio626078 outer;
	
	private final AudioItem item;
}
