/*
 * Passes loaded stream metadata for one item to the owner's static showStreamTrackInfo. On error
 * it keeps the returned HTML in lastBadHtml, but only for codes -3 and -1; any other code changes
 * nothing.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626076StreamInfoCallback
	implements Downloader.Callback
{
	final Audio626076 audio;
	final AudioItem item;

	Audio626076StreamInfoCallback(Audio626076 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		Audio626076.showStreamTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		if ((code == -3) || (code == -1))
			audio.lastBadHtml = html;
	}
}
