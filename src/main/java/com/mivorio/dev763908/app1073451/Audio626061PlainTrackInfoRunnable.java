/*
 * Fills the activity's track-info fields from the item alone, then shows dialog 2. The title comes
 * from the item, the duration from its description, and artist, album, year and number are left
 * empty.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626061PlainTrackInfoRunnable implements Runnable
{
    final Audio626061 activity;
    final AudioItem item;

    Audio626061PlainTrackInfoRunnable(Audio626061 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Clears both the pending item and the task before any field is set.
        Audio626061.clearPendingTrackInfoItem(activity);
        Audio626061.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoNumber = "";
        activity.trackInfoDuration = item.description;
        Audio626061.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
