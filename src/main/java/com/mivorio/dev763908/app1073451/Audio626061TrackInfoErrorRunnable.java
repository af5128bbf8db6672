/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

final class Audio626061TrackInfoErrorRunnable implements Runnable
{
    final Audio626061 activity;

    Audio626061TrackInfoErrorRunnable(Audio626061 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
