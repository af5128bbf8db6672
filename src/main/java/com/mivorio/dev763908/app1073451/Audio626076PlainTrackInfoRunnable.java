/*
 * Ends a track-info request that has no tag data. It closes dialog 3, clears the owner's pending
 * item and task, and fills the title and description from the item with the other fields blank. It
 * then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626076PlainTrackInfoRunnable
	implements Runnable
{
	final Audio626076 audio;
	final AudioItem item;

	Audio626076PlainTrackInfoRunnable(Audio626076 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio626076.clearPendingTrackInfoItem(audio);
		Audio626076.clearTrackInfoTask(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio626076.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
