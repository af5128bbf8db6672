/*
 * Fills the owner's track info fields for an item without fetching any metadata. Title and
 * description come from the item, while artist, album, year and stream text are blanked. run then
 * closes dialog 3, clears the pending item and loader, resets the scroll position and shows dialog
 * 2.
 */
package com.mivorio.dev763908.app1073451;

/**
 * Runnable that shows the track info dialog with only the
 * item's title and description.
 */
final class Audio626064PlainTrackInfoRunnable
implements Runnable
{
	final Audio626064 owner;
	final AudioItem item;

	Audio626064PlainTrackInfoRunnable(Audio626064 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio626064.clearPendingTrackInfoItem(owner);
		Audio626064.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio626064.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
