package com.mivorio.dev725318.app789114;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read track info in the background for the track-info dialog: a live
 * stream's server status (MetadataTask) or a file's tags (AssetInfoTask, StreamInfoTask). The
 * screens keep any of them in one field so they can cancel it; a cancelled task reports nothing.
 * Results and errors are reported on the main thread. A failed read goes to the callback's own
 * onError; a callback without one gets it as a finished read with no info.
 *
 * @param <P> what the task reads from
 */
public abstract class PendingTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Told when a tag reader is done; the tags are in task.getTrackInfo().
     */
    public interface PendingTaskCallback {
        void onPostExecute(PendingTask task);

        /**
         * The source could not be read; url is the URL the task was given, null for an asset. Not
         * overridden, the failure comes to onPostExecute with getTrackInfo() null instead.
         */
        default void onError(String url) {
        }
    }

    private TrackInfo trackInfo;
    private String url;
    private boolean failed;

    /**
     * The info read, or null when there was none (or the task has not finished).
     */
    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    /**
     * Reads the info on the background thread; null means the source holds none.
     */
    protected abstract TrackInfo read(P source) throws Exception;

    protected abstract void onRead(TrackInfo info);

    protected abstract void onFailed(String url);

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        // Only the first source is read. Only a String source sets url, so an asset's failure
        // reports null.
        if (sources[0] instanceof String) {
            url = (String) sources[0];
        }
        try {
            return read(sources[0]);
        } catch (Exception e) {
            failed = true;
            return null;
        }
    }

    /**
     * A cancelled task gets onCancelled instead of this, which is why it reports nothing.
     */
    @Override
    protected final void onPostExecute(TrackInfo info) {
        // Stored before the callbacks run, so getTrackInfo already answers inside them.
        trackInfo = info;
        if (failed) {
            onFailed(url);
        } else {
            onRead(info);
        }
    }

    /**
     * Whether callback declares its own onError(String) rather than the default of callbackType.
     */
    static boolean handlesErrors(Object callback, Class<?> callbackType) {
        try {
            // getMethod finds the interface's default too; when that default is the one found, the
            // callback has no onError of its own. One inherited from any other class counts as its
            // own.
            return callback.getClass().getMethod("onError", String.class).getDeclaringClass() != callbackType;
        } catch (NoSuchMethodException e) {
            // Only for a callback that does not implement callbackType, since the default makes
            // the method exist.
            return false;
        }
    }

    /**
     * The title, artist, album and year tags of the retriever's source, then releases it; null
     * when it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough for an info; the title may still be null.
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            TrackInfo info = new TrackInfo(title);
            info.artist = artist;
            info.album = album;
            info.year = year;
            return info;
        } finally {
            // Released even when extractMetadata throws.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
