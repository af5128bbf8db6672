/*
 * Downloader callback that hands loaded stream metadata with its item to
 * Audio626074.showStreamTrackInfo.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626074StreamInfoCallback implements Downloader.Callback {
	final Audio626074 owner;
	final AudioItem item;

	Audio626074StreamInfoCallback(Audio626074 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		Audio626074.showStreamTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int errCde) {
		// Error codes -3 and -1 save the html in lastBadHtml; others are dropped.
		if (errCde == -3 || errCde == -1) {
			owner.lastBadHtml = html;
		}
	}
}
