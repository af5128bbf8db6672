/*
 * Downloader callback that passes loaded stream metadata, together with the AudioItem it was built
 * with, to Audio626060.showStreamTrackInfo, and records some error messages on the activity.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626060StreamInfoCallback implements Downloader.Callback
{
    final Audio626060 audio;
    final AudioItem item;

    Audio626060StreamInfoCallback(Audio626060 flag, AudioItem audioitem)
    {
        super();
        audio = flag;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata loadresult)
    {
        Audio626060.showStreamTrackInfo(audio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastDownloadError. Any other code is ignored
        // here.
        if (i == -3 || i == -1)
        {
            audio.lastDownloadError = s;
        }
    }
}
