/*
 * Runnable for a failed track-info lookup: it removes the owner's dialog 3 and shows a long toast
 * with the unable_to_get_track_info message, leaving every track-info field as it was.
 */
package com.mivorio.dev763908.app1073451;

import android.widget.Toast;

//---------------------------
final class Audio626069TrackInfoErrorRunnable implements Runnable
//---------------------------
{
    //---------------------------
    final Audio626069 owner;
    //---------------------------

    //---------------------------
    Audio626069TrackInfoErrorRunnable(Audio626069 aActiv)
    //---------------------------
    {
        owner = aActiv;
    }

    //---------------------------
    @Override
    public final void run()
    //---------------------------
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
