/*
 * Takes a tag lookup result and shows it in the owner's track info dialog. It closes dialog 3 and
 * copies artist, album and year from the result, or blanks them when the result is null. Title and
 * description come from the item, then the loader is cleared and dialog 2 is shown.
 */
package com.mivorio.dev763908.app1073451;

/**
 * TrackInfoCallback that shows the track info dialog for an item.
 */
final class Audio626064TrackInfoLoadedListener
implements TrackInfoListener
{
	final Audio626064 owner;
	final AudioItem item;

	Audio626064TrackInfoLoadedListener(Audio626064 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio626064.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio626064.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio626064.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
