/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626075TrackInfoErrorRunnable implements Runnable
{
    Audio626075TrackInfoErrorRunnable(Audio626075 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio626075 audio;
}
