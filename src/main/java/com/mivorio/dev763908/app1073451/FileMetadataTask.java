package com.mivorio.dev763908.app1073451;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file given by path or URL; answers null when the file can't be read.
 */
final class FileMetadataTask extends InfoLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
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

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
