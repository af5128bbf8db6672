/*
 * Reads track tags from an asset's file descriptor in doInBackground, then hands the result, which
 * may be null, to the listener in onPostExecute.
 */
package com.mivorio.dev763908.app1073451;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset's tags; answers null when the asset can't be read.
 */
final class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // The start offset and length limit reading to the asset's own slice of the descriptor's
        // file.
        return TrackInfo.read(retriever -> retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
