/*
 * Runnable that fills an Audio626060 activity's track-info fields from an AudioItem's title and
 * description alone and then opens dialog 2, with the artist, album, year and shoutcast fields set
 * to empty strings.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626060PlainTrackInfoRunnable
    implements Runnable
{
    final Audio626060 audio;
    final AudioItem item;

    Audio626060PlainTrackInfoRunnable(Audio626060 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 first and drops the activity's pending item and task references. The
        // fields are then assigned before showDialog(2) is called.
        audio.removeDialog(3);
        Audio626060.clearPendingTrackInfoItem(audio);
        Audio626060.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio626060.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
