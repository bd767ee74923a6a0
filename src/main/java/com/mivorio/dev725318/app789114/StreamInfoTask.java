package com.mivorio.dev725318.app789114;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL: a remote http(s) file, or a local file as a path
 * or file:// URI. A failed read calls onError(url), or onPostExecute with no info when the callback
 * has no onError.
 */
public class StreamInfoTask extends PendingTask<String> {

    /**
     * The callback receives this task itself, not the TrackInfo; onRead and onFailed both hand
     * over `this`.
     */
    private final PendingTaskCallback callback;

    public StreamInfoTask(PendingTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo read(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https URLs take the header-map overload; anything else is treated as
            // local.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                // A file: URI is reduced to its path, and a plain path is passed unchanged.
                retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
        } catch (RuntimeException e) {
            // The exception skips readTags, so the retriever is released here before rethrowing.
            release(retriever);
            throw e;
        }
        return readTags(retriever);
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
