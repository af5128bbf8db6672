package com.mivorio.dev763908.app1073451;

import android.media.MediaMetadataRetriever;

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
}
