package com.mivorio.dev763908.app1073451;

/**
 * What the audio cache offers its clients: they hear about status changes through a {@link StatusListener}.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
