/*
 * Downloader callback tied to one outer object and one AudioItem. A loaded StreamMetadata goes to
 * Audio626079.showStreamTrackInfo together with that item; an error only records its message.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626079StreamInfoCallback implements Downloader.Callback {

	Audio626079StreamInfoCallback(final Audio626079 audio626079, final AudioItem itemToLoad) {
		outer = audio626079;
		item = itemToLoad;
	}

	@Override
	public final void onLoaded(final StreamMetadata result) {
		Audio626079.showStreamTrackInfo(outer, item, result);
	}
	
	@Override
	public final void onError(final String message, final int responseCode) {
		// Only response codes -3 and -1 store the message in lastFailedHtml; any other code leaves
		// that field unchanged.
		if (responseCode == -3) {
			outer.lastFailedHtml = message;
		} else if (responseCode == -1) {
			outer.lastFailedHtml = message;
		}
	}
	
	private final Audio626079 outer;
	private final AudioItem item;
}
