package com.mivorio.dev763908.app1073451;

/**
 * One entry of the audio cache: its state, whether its file is cached and usable, and the file's name.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final CacheState state;
    public final boolean pinned;
    public final String fileName;
    final int seek;

    CacheItem(CacheState state, boolean pinned, String fileName, int seek) {
        this.state = state;
        this.pinned = pinned;
        this.fileName = fileName;
        this.seek = seek;
    }

    public static CacheItem empty() {
        return new CacheItem(CacheState.NONE, false, "", 0);
    }
}
