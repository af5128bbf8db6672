package com.mivorio.dev763908.app1073451;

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
        return TrackInfo.read(retriever -> retriever.setDataSource(params[0]));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
