/*
 * Passes loaded stream metadata for one item to the owner's static showStreamTrackInfo. On error
 * it keeps the returned HTML in lastHtml, but only for codes -3 and -1; any other code is ignored.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626077StreamInfoCallback implements Downloader.Callback
{
	final Audio626077 owner;
	final AudioItem item;
	
	Audio626077StreamInfoCallback(Audio626077 audio,AudioItem item)
	{
		super();
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int error)
	{
		if(error == -3 || error == -1)
			owner.lastHtml = html;
	}
	
	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		Audio626077.showStreamTrackInfo(owner, item, metadata);
	}
}
