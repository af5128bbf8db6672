/*
 * Downloader callback for one AudioItem; a loaded result is passed with the item to
 * Audio626075.showStreamTrackInfo.
 */
package com.mivorio.dev763908.app1073451;

final class Audio626075StreamInfoCallback implements Downloader.Callback
{
    final AudioItem item;

    Audio626075StreamInfoCallback(Audio626075 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata result)
    {
        Audio626075.showStreamTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 record the html in the owner's lastBadHtml.
        if(code == -3 || code == -1)
        {
            audio.lastBadHtml = html;
        }
    }

    final Audio626075 audio;
}
