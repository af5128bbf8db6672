/*
 * Applies a finished track lookup for one item, then shows dialog 2. The title and duration come
 * from the item, and artist, album and year come from the TrackInfo when there is one. The track
 * number is always blanked.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626061TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio626061 activity;
    final AudioItem item;

    Audio626061TrackInfoLoadedListener(Audio626061 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio626061.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoNumber = "";
        activity.trackInfoDuration = item.description;
        Audio626061.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The task is cleared only after the fields are set, later than in the plain-info
        // runnable.
        Audio626061.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
