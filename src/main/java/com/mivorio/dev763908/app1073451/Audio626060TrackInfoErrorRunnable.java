/*
 * Runnable that closes dialog 3 on an Audio626060 activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626060TrackInfoErrorRunnable
    implements Runnable
{
    final Audio626060 audio;

    Audio626060TrackInfoErrorRunnable(Audio626060 activity)
    {
        super();
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
