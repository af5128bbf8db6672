/*
 * Runnable that shows track info for an item without any looked-up metadata. It removes the
 * owner's dialog 3 and clears the owner's pending item and task. It copies only the item's title
 * and description, blanks artist, album, year and shoutcast text, zeroes the saved scroll, marks
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

//---------------------------
final class Audio626069PlainTrackInfoRunnable implements Runnable
//---------------------------
{
    //---------------------------
    final Audio626069 owner;
    final AudioItem item;
    //---------------------------

    //---------------------------
    Audio626069PlainTrackInfoRunnable(Audio626069 owner, AudioItem item)
    //---------------------------
    {
        this.owner = owner;
        this.item = item;
    }

    //---------------------------
    @Override
    public final void run()
    //---------------------------
    {
        owner.removeDialog(3);
        Audio626069.clearPendingTrackInfoItem(owner);
        Audio626069.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio626069.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
