package com.mivorio.dev725318.app789114;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given as an AssetFileDescriptor, which it closes. A failed
 * read calls onError(null), or onPostExecute with no info when the callback has no onError.
 */
public class AssetInfoTask extends PendingTask<AssetFileDescriptor> {

    private final PendingTaskCallback callback;

    public AssetInfoTask(PendingTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo read(AssetFileDescriptor afd) throws Exception {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // When the data source cannot be set, readTags is never reached, so the retriever
                // is released here before the exception goes on. The finally below closes afd on
                // every path, including the failing one.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (RuntimeException e) {
                release(retriever);
                throw e;
            }
            return readTags(retriever);
        } finally {
            afd.close();
        }
    }

    @Override
    protected void onRead(TrackInfo info) {
        callback.onPostExecute(this);
    }

    @Override
    protected void onFailed(String url) {
        if (handlesErrors(callback, PendingTaskCallback.class)) {
            callback.onError(url);
        } else {
            callback.onPostExecute(this);
        }
    }
}
