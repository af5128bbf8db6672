/*
 * Receives tag data for one item and opens the info dialog. It closes dialog 3 and fills the title
 * and description from the item and the artist, album and year from the tags. It then blanks the
 * shoutcast text, resets the scroll, clears the task and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626077TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio626077 owner;
	final AudioItem item;
	
	Audio626077TrackInfoLoadedListener(Audio626077 audio,AudioItem item)
	{
		super();
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		owner.removeDialog(3);
		
		Audio626077.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with the artist, album and year fields empty.
		if(track != null)
		{
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio626077.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio626077.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
