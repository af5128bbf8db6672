/*
 * A callback handed the TrackInfo that a lookup has read.
 */
package com.mivorio.dev763908.app1073451;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
