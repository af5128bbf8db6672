/*
 * Ends a track-info request that has no tag data. It closes dialog 3, clears the owner's pending
 * item and task, and fills the title and description from the item with artist, album, year and
 * shoutcast blank. It then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626077PlainTrackInfoRunnable implements Runnable
{
	final Audio626077 owner;
	final AudioItem item;
	
	Audio626077PlainTrackInfoRunnable(Audio626077 audio,AudioItem item)
	{
		super();
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Audio626077.clearPendingTrackInfoItem(owner);
		Audio626077.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio626077.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
