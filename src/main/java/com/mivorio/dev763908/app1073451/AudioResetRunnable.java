/*
 * A Runnable that shows the track-info dialog for one item without looked-up details: it closes
 * dialog 3, clears the pending item and task, sets the item's title and description, blanks
 * artist, album, year and shoutcast, and opens dialog 2.
 */
package com.mivorio.dev763908.app1073451;

final class AudioResetRunnable implements Runnable {
    final Audio626067 audio;
    final AudioItem item;

    AudioResetRunnable(Audio626067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the lookup dialog, dialog 2 shows the track info
        audio.removeDialog(3);
        Audio626067.clearPendingTrackInfoItem(audio);
        Audio626067.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio626067.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
