/*
 * Handles a stream metadata lookup for one item. A successful load is handed to the activity's
 * stream track-info display, and an error is filtered by its code.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626061StreamInfoCallback implements Downloader.Callback
{
    final Audio626061 activity;
    final AudioItem item;
    
    Audio626061StreamInfoCallback(Audio626061 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamMetadata loadResult)
    {
        Audio626061.showStreamTrackInfo(activity, item, loadResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message in downloadErrorMessage. Any other code is
        // dropped without effect.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.downloadErrorMessage = s;
            return;
        }
    }
}
