/*
 * Downloader callback tied to one owner activity and one item. A successful load hands the item
 * and its stream metadata to the owner's static showStreamTrackInfo. A failure only stores the
 * response text in the owner's lastBadHtml.
 */
package com.mivorio.dev763908.app1073451;

//--------------------------------
final class Audio626069StreamInfoCallback implements Downloader.Callback
//--------------------------------
{
    //--------------------------------
    final Audio626069 owner;
    final AudioItem item;
    //--------------------------------

    //--------------------------------
    Audio626069StreamInfoCallback(Audio626069 owner, AudioItem item)
    //--------------------------------
    {
        this.owner = owner;
        this.item = item;
    }

    //--------------------------------
    @Override
    public final void onLoaded(StreamMetadata metadata)
    //--------------------------------
    {
        Audio626069.showStreamTrackInfo(owner, this.item, metadata);
    }
    @Override
    public final void onError(String responseText, int status)
    //--------------------------------
    {
        // Only statuses -3 and -1 keep the text; other failures leave lastBadHtml unchanged.
        if ((status == -3) || (status == -1))
        {
            owner.lastBadHtml = responseText;
        }
    }
}
