/*
 * Listener that turns a loaded TrackInfo into the owner's track-info state and then opens dialog
 * 2. It closes dialog 3 and clears the pending item. Title and description come from the item, and
 * artist, album and year from the TrackInfo. It blanks the shoutcast text, zeroes the scroll,
 * marks info as showing and clears the task before the dialog is shown.
 */
package com.mivorio.dev763908.app1073451;

//---------------------------
final class Audio626069TrackInfoLoadedListener implements TrackInfoListener
//---------------------------
{
    //---------------------------
    final Audio626069 owner;
    final AudioItem item;
    //---------------------------

    //---------------------------
    Audio626069TrackInfoLoadedListener(Audio626069 owner, AudioItem item)
    //---------------------------
    {
        this.owner = owner;
        this.item = item;
    }

    //---------------------------
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    //---------------------------
    {
        owner.removeDialog(3);
        Audio626069.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio626069.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio626069.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
