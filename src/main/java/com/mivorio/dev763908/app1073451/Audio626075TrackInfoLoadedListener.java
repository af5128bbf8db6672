/*
 * TrackInfoListener that, for one AudioItem, closes dialog 3, fills the owner's info fields from
 * the result and the item, resets the scroll, clears the task and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626075TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem item;

    Audio626075TrackInfoLoadedListener(Audio626075 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio626075.clearPendingTrackInfoItem(audio);
        audio.infoTitle = item.title;
        // When info is null the artist, album and year fields are set to empty strings rather than
        // left from an earlier track.
        if(info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio626075.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio626075.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final Audio626075 audio;
}
