package com.mivorio.dev725318.app789114;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory audio cache index: a CacheItem per track URI, with its file in one cache folder on
 * external storage. Saved to and read from a JSON file in the app's files folder, one object per
 * URI. The helper services read it on their own threads, so the entries are kept in a concurrent
 * map.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted (or failed to delete) a file it no longer refers to.
     */
    public interface DeleteListener {
        void onDelete(String url, String path, boolean deleted);
    }

    /**
     * One shared instance with no listeners: entries set on it are seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String FOLDER = "Android/data/com.mivorio.dev725318.app789114/files/audio_cache";

    public DeleteListener deleteListener;
    public CacheRequest.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String uri) {
        return find(uri) != null;
    }

    /**
     * The callers' name for hasEntry: true when the map has an entry for the URI, whether or not
     * its file is saved.
     */
    public boolean isCached(String uri) {
        return hasEntry(uri);
    }

    /**
     * The entry itself, or an empty item when there is none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Creates the entry if needed; a status that differs from the entry's is passed on to the
     * status listener.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = entry(uri);
        // Only a real change is reported. Setting the same state twice calls the listener once.
        if (item.state != status) {
            item.state = status;
            // Read once into a local, so setting the field to null from another thread between the
            // check and the call cannot cause a NullPointerException.
            CacheRequest.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public void setSaved(String uri, boolean saved) {
        entry(uri).saved = saved;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * An entry refers to one file: when it gets a new name, the file under its old name is deleted
     * and the delete listener told.
     */
    public void setFileName(String uri, String fileName) {
        CacheItem item = entry(uri);
        final String old = item.fileName;
        item.fileName = fileName;
        // A null or empty old name has no file. An unchanged name keeps its file.
        if (old != null && old.length() > 0 && !old.equals(fileName)) {
            deleteFile(uri, getFolder() + old);
        }
    }

    /**
     * A name unique to the URI (its MD5 in hex), keeping the extension of the URI's last path
     * segment when it has a short one.
     */
    public String createFileName(String uri) {
        String extension = "";
        String segment = Uri.parse(uri).getLastPathSegment();
        // lastIndexOf > 0 gives a segment like ".mp3" no extension. "a.tar.gz" keeps ".gz";
        // "x.abcdef" keeps none, being longer than five characters.
        if (segment != null && segment.lastIndexOf('.') > 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
            if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
                extension = "";
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads leading zeros. A digest starting
            // with a 0x00 byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The full path of the entry's file, or "" when there is no entry or it has no file name.
     */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getFolder() + item.fileName;
    }

    /**
     * The cache folder on external storage, ending in a '/'.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getPath() + "/";
    }

    /**
     * Brings in the other map's entries. Where both have the URI, the other's entry wins unless
     * only this map's entry has a saved file.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // With both entries present, only "mine saved, theirs not" keeps mine. The other map's
            // CacheItem object itself is put, so both maps then share it.
            if (mine == null || !mine.saved || entry.getValue().saved) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads an index file written by write(); a missing file throws FileNotFoundException. The map
     * has no listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            // read returns -1 at the end of the file.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(text.toString());
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // A missing fileName reads back as "", which getPath treats as no file.
            item.fileName = entry.optString("fileName");
            item.saved = entry.optBoolean("saved");
            // A missing state reads as NONE. An unknown name throws IllegalArgumentException,
            // which the loader reports as ERROR.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.progress = entry.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // JSONObject.put with a null value removes the key, so a null fileName is not written
            // and reads back as "".
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("saved", item.saved)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file on every write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap.get(null) throws NullPointerException, hence the check.
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The entry for the URI, created when missing; a null URI gets a throwaway item.
     */
    private CacheItem entry(String uri) {
        // Setters given a null URI change only this throwaway item, never the map.
        if (uri == null) {
            return CacheItem.empty();
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            // If two threads create the same entry at once, putIfAbsent makes both use the one
            // that was stored first.
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private void deleteFile(final String uri, final String path) {
        // Only an existing file is deleted and reported. For a missing file, the listener is not
        // called.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
