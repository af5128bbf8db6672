/*
 * Runnable that shows an item's own title and description as track info: it closes dialog 3,
 * clears the owner's pending item and task, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626075PlainTrackInfoRunnable implements Runnable
{
    final AudioItem item;

    Audio626075PlainTrackInfoRunnable(Audio626075 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio626075.clearPendingTrackInfoItem(audio);
        Audio626075.clearTrackInfoTask(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio626075.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Owner whose info fields run writes; declared last but set in the constructor.
     */
    final Audio626075 audio;
}
