/*
 * TrackInfoListener that copies a finished metadata lookup into an Audio626060 activity's
 * track-info fields and opens dialog 2, after closing dialog 3 and clearing the pending item. The
 * title and description always come from the AudioItem given at construction, not from the
 * TrackInfo.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626060TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio626060 audio;
    final AudioItem item;

    Audio626060TrackInfoLoadedListener(Audio626060 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio626060.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio626060.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio626060.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }
}
