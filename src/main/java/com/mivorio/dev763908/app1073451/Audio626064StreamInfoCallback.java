package com.mivorio.dev763908.app1073451;

/**
 * CacheLookupTask download listener that passes received
 * metadata on to Audio626064.
 */
final class Audio626064StreamInfoCallback
implements Downloader.Callback
{
	final Audio626064 owner;
	final AudioItem item;

	Audio626064StreamInfoCallback(Audio626064 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		// Passes the metadata straight to the owner without switching threads.
		Audio626064.showStreamTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String url, int reason)
	{
		// Remember the URL for these failure codes.
		if (reason == -3
		 || reason == -1)
		{
			// Other codes leave lastBadHtml unchanged, and no dialog is closed here on any error.
			owner.lastBadHtml = url;
		}
	}
}
