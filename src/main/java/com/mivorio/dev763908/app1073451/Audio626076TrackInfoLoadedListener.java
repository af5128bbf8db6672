/*
 * Receives tag data for one item and opens the info dialog. It closes dialog 3 and takes the title
 * and description from the item and the artist, album and year from the tags. It then clears the
 * shoutcast text and the scroll and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626076TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Audio626076 audio;
	final AudioItem item;

	Audio626076TrackInfoLoadedListener(Audio626076 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio626076.clearPendingTrackInfoItem(audio);
		audio.infoTitle = item.title;
		// A null result still opens the dialog, with the three tag fields set to empty strings.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio626076.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio626076.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
