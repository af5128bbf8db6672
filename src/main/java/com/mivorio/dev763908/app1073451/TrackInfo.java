package com.mivorio.dev763908.app1073451;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A file's tags; a field is null when the file has no such tag.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Reads the tags of the source that setSource gives the retriever; null when it can't be read. */
    static TrackInfo read(Consumer<MediaMetadataRetriever> setSource) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
