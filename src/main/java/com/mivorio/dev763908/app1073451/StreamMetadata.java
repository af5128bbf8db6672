package com.mivorio.dev763908.app1073451;

/**
 * A live stream's state as its SHOUTcast status page 7.html tells it.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("");

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
