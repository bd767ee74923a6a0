/*
 * Runs an Android service that keeps a cache of downloaded audio, tracked in an AudioCacheMap of
 * URL entries, with one map open at a time under a cache file name. Saving and loading index files
 * and downloading audio are handed to other services (AudioCacheSaver, AudioCacheLoader,
 * FileDownloader, AudioCacheUpdater), which report back through local broadcasts. Commands arrive
 * as start intents in onStartCommand or as calls to the public methods. Four receivers registered
 * in onCreate turn the reports into map status changes and re-broadcast them under AudioCache
 * actions. savingFile and loadingFile hold the save and the load in flight, pendingDownloads and
 * activeDownloads balance started and finished downloads to keep the service in the foreground,
 * and a static registry keeps maps by file name beyond the life of one service instance.
 */
package com.mivorio.dev725318.app789114;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements CacheRequest, so the public lookup and status methods below answer for whichever
 * map is open at the time of the call.
 */
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Name of the private SharedPreferences file holding the notfound_<filename> flags that
     * markNotFound writes and loadAndMerge reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Process-local broadcast bus: all four receivers listen on it, and every AudioCache broadcast
     * this service sends goes out through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * File name of the open cache, empty until openCache runs. It is the default target of
     * SAVE_CACHE and LOAD_CACHE, and it is stamped on download and cancel intents so that results
     * can be matched back to the cache that asked for them.
     */
    private String currentFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in flight. startLoad drops a request for this same name, and loader reports
     * for any other name are ignored. It is reset to empty when the load ends, is cancelled, or
     * fails.
     */
    private String loadingFile;
    /**
     * Name of the save in flight. startSave will not start a second save under this name until the
     * saver reports SAVED, CANCELLED or ERROR for it, and reports for other names are ignored.
     */
    private String savingFile;
    /**
     * A load deferred until the running save ends: each saver outcome starts it, and startLoad
     * clears it when it starts a load of that name.
     */
    private String pendingFile = "";
    /**
     * Static so that maps survive a destroyed service instance and stay reachable by file name
     * from the saver, the loader and later instances. It is created lazily by registerMap.
     * ConcurrentHashMap rejects null keys and values, so both registerMap and lookupMap guard
     * against them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs of downloads still under way, as seen by this instance. It is null instead of empty, so
     * isPending fails fast.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download calls not yet balanced by finishDownload. The service stays in the
     * foreground while this count is above zero.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so progress updates edit one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered below, since registration goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or download notifications have no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the download notification without sound. The settings below
            // keep it off the lock screen and out of badges, lights and vibration.
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a new cacheMap if there isn't already one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // With the service's status listener attached, every status change in the open map stamps
        // lastChangeTime and is re-broadcast as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;

        // Important intent filters from FileDownloader
        if (downloaderReceiver == null) {
            // Covers every report FileDownloader can send. The category matches the
            // CATEGORY_DEFAULT that senders in this code add to their broadcasts.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev725318.app789114.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev725318.app789114.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev725318.app789114.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver to receive the status update
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Important intent filters from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver to receive the status update
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSave is not blocked.
                savingFile = "";
            }
        }

        // Important intent filters from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver to receive the status update
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first startLoad is not blocked.
                loadingFile = "";
            }
        }

        // Important intent filters from AudioCacheUpdater
        if (updaterReceiver == null) {
            // The updater reports on downloads written into a cache file that was not open when
            // the download finished; see startUpdater.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver to receive the status update
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one helper. An action that matches no branch, like SET_ITEM, only
        // leaves the service started.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.START")) {
            // Only starts the service
        }
        else if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.ONLY_IF_CHANGED", false);
            // An intent without a file name falls back to the open cache. If that is empty too,
            // filename stays empty and startSave ignores it.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when a status change has come after the last
            // completed save; without it the save always runs.
            if (!onlyIfChanged || hasChanged()) {
                queueSave(filename);
            }
        }
        else if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Goes through the same guards as every load: an empty name, or the name already
            // loading, starts nothing.
            startLoad(filename);
        }
        else if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.SET_ITEM")) {
            // Not handled here
        }
        else if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT");
            // The result is not returned to the sender; outcomes reach listeners as AudioCache
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev725318.app789114.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // The system will not restart the service on its own after killing it; only a new start
        // command or a bind brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Stamped by statusListener and after a load or merge; compared with lastSaveTime, which the
     * saver receiver stamps on SAVED. For example, a change at 2000 after a save at 1500 makes
     * hasChanged true, until the next SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Saves the open map under currentFile. When no cache is open, startSave ignores the empty
     * name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Always saves the open map, whatever name is passed, so the open map gets registered and
     * written under filename.
     */
    private void queueSave(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Skipped for an empty name, a null map, or a name already being saved.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        // Start the saving process for the specified filename,
        // using the map provided.
        if (filename != null && !filename.isEmpty() &&
                cacheMap != null && !filename.equals(savingFile)) {
            // The saver intent carries only the file name, so the map is registered under that
            // name first, to be found with lookupMap. savingFile is set before the start so that a
            // second request for that name is dropped at once.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The result arrives in AudioCacheLoaderReceiver. loadingFile is set first, so a repeat
     * request for the same name is dropped while this load runs.
     */
    final void startLoad(String filename) {
        if (filename != null && !filename.isEmpty() &&
                !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // Clearing pendingFile keeps the saver receiver from starting this same load a second
            // time after a save ends.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * A null map removes the entry for filename, and an empty or null name changes nothing.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap lookupMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * AudioCacheMap calls this after it tries to delete a file. The outcome becomes a DELETED
     * broadcast or an ERROR carrying the path that failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String url, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The open map. The field initializer runs before onCreate, so onCreate finds it already set.
     * openCache and mergeLoaded replace it, and onDestroy sets it to null, which is why the public
     * accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Loads another index file to be merged into the open map, after which the source file is
     * deleted (see mergeLoaded). Names flagged notfound_ in preferences, either by an earlier
     * merge or by FILE_NOT_FOUND, and the name of the open cache are skipped. Once a name is
     * flagged, later calls for it do nothing. Unlike startLoad, this load does not touch
     * loadingFile.
     */
    public final void loadAndMerge(String sourceFileName) {
        if (sourceFileName.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + sourceFileName, false);
            }
            if (!notFound && !sourceFileName.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", sourceFileName);
                intent.putExtra("com.mivorio.dev725318.app789114.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the open cache. If no map is registered for it, a new map is opened at once
     * and filled by an asynchronous load. If a map is registered, it is reused, and its listeners
     * are pointed at this instance because a destroyed instance clears them. With merge set, the
     * entries of the map being replaced are merged into the new or reused map.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = lookupMap(filename);
        if (audioCacheMap == null) {
            // No map is registered for filename yet, so a fresh map is opened at once and its
            // entries arrive through the load started below.
            final AudioCacheMap replacedMap = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            if (merge && replacedMap != null) {
                cacheMap.merge(replacedMap);
            }

            registerMap(filename, cacheMap);
            // When this load reports LOADED for the still-current name, the receiver calls
            // openCache again with merge set. If the map registered under the name by then is a
            // different object, the entries gathered meanwhile are merged into it and it becomes
            // the open map.
            startLoad(filename);
        }
        else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusListener;

            // Merging a map into itself is skipped by the identity check.
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        // Set last, so that lookups and loads above still saw the name of the cache being left.
        currentFile = filename;
    }

    /**
     * Ignores a call for the name already open. An empty name leaves the cache as it is, and a
     * null name is not accepted.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                // The first cache opened takes over, by merging, any entries recorded before any
                // cache name was set, so they are not lost.
                if (currentFile == null || currentFile.length() <= 0) {
                    openCache(filename, true);
                    return;
                }

                // Save file index to the cache
                registerMap(currentFile, cacheMap);
                queueSave(currentFile);   // Save the current cache name
            }

            // Switch to the new cache index
            openCache(filename, false);
        }
    }

    /**
     * Returns the part after the last separator. A backslash is searched for only when there is no
     * forward slash. For example, "/a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", "x.ogg"
     * is returned whole, and null gives "".
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            // Search for the reverse slash
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            return path.substring(idx + 1);
        }
        return path;
    }

    /**
     * Strictly greater: both times start at 0, so nothing counts as changed before the first
     * status change.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Optional second receiver of status changes, called after the broadcast when non-null.
     */
    private CacheRequest.StatusListener listener;

    /**
     * Attached to every map this service opens or adopts. Each status change makes a save due by
     * stamping lastChangeTime, and is broadcast as STATUS_CHANGE carrying the state name and the
     * URL.
     */
    private CacheRequest.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev725318.app789114.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev725318.app789114.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles loader reports for both plain loads (started by startLoad) and merge loads (started
     * by loadAndMerge); the MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.MERGE_AND_DELETE", false);
                    // A merge load is applied whether or not it is the load in flight, and the
                    // change time is stamped only when mergeLoaded found a map to take.
                    if (merge) {
                        // This is a merge and delete operation
                        if (mergeLoaded(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // A second openCache call for the same name now finds the loaded map
                        // registered, and merges the entries gathered during the load into it.
                        openCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale reports are dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged, so loadAndMerge does not try it again; no
                // error is broadcast for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.MERGE_AND_DELETE", false);
                // A failed merge load is silent. A plain load reports an error only when it is the
                // load in flight.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Takes the map the loader registered under filename and makes it the open map, after merging
     * the open map's entries into it, and registers it under currentFile. The source file is then
     * deleted from the app's files directory, flagged not found, and dropped from the registry.
     * For example, with cache "a" open holding X and source "b" loaded as Y, the result is Y plus
     * X registered as "a", and "b" is gone. Returns false when filename is the open cache or has
     * no registered map.
     */
    private static boolean mergeLoaded(final AudioCacheService audioCacheService, String filename) {
        if (filename != null && !filename.isEmpty()) {
            if (!filename.equals(audioCacheService.currentFile)) {
                final AudioCacheMap audioCacheMap = lookupMap(filename);
                if (audioCacheMap != null) {
                    // The loaded map has no listeners of this instance yet, so they are attached
                    // before it becomes the open map.
                    audioCacheMap.deleteListener = audioCacheService.deleteListener;
                    audioCacheMap.statusListener = audioCacheService.statusListener;

                    if (audioCacheMap != audioCacheService.cacheMap && audioCacheService.cacheMap != null) {
                        audioCacheMap.merge(audioCacheService.cacheMap);
                    }
                    audioCacheService.cacheMap = audioCacheMap;
                    registerMap(audioCacheService.currentFile, audioCacheService.cacheMap);
                    // Either no merge necessary, or successful merge.
                    // Before returning, delete the source file.
                    File deleteFile = audioCacheService.getFileStreamPath(filename);
                    final String deletePath = deleteFile.getAbsolutePath();
                    if (deleteFile.exists()) {
                        // The deletion runs asynchronously and its outcome is ignored; the
                        // not-found flag below is set whatever the outcome.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                            }
                        });
                        deleteTask.execute(deletePath);
                    }
                    markNotFound(audioCacheService, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously, but later reads through the same SharedPreferences
     * see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putBoolean("notfound_" + filename, true);
                    editPrefs.apply();
                }
            }
        }
    }

    /**
     * Every outcome of the save in flight clears savingFile and then starts the deferred load, if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Makes hasChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    // The deferred load waits until the save has ended, so that a load does not
                    // run while the same data is being written.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so a URL that is reported twice stays a single pending entry.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Resets the set to null once it is empty, so isPending can fail fast without a lookup.
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    
    /**
     * A plain download into the open cache: no overwrite, no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Ongoing and alert-once, so the frequent progress updates neither re-alert the user nor can
     * be swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starting a download that is already pending returns true without starting another one.
     * Foreground mode starts before any work so that the process stays alive while downloads run.
     * Each increment here is balanced by finishDownload when FileDownloader or AudioCacheUpdater
     * reports an outcome for a pending URL, or at once when no download is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the count goes up, so a duplicate request does not unbalance
        // activeDownloads.
        if (isPending(fromUri)) {
            // It's already in the download queue
            return true;
        }

        // Keep the service in the foreground while downloads are active
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // Counted before entering the foreground. Every return path below either leaves a pending
        // URL for a receiver to finish or calls finishDownload itself.
        ++activeDownloads;
        // Uses the same id as the progress updates, so they replace this notification instead of
        // adding new ones.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && !fromUri.isEmpty()) {
            // A cache hit needs both an entry and the file on disk. An entry whose file is missing
            // falls through to a fresh download, and overwrite skips the hit check.
            if (!overwrite && cacheMap.hasEntry(fromUri)) {
                final String cachePath = cacheMap.getPath(fromUri);
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev725318.app789114.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(intent);
                    // No download is started, so the count is released at once. This may also save
                    // and leave the foreground.
                    finishDownload();
                    return true;
                }
            }
            // With storage unavailable, a null map, or an empty URL, nothing starts, the count is
            // released and false is returned.
            if (CacheSettings.isStorageAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                String cacheFolder = cacheMap.getFolder();
                File folder = new File(cacheFolder);
                // The result of mkdirs is ignored; an existing folder is fine.
                folder.mkdirs();
                // The file name must be set on the entry before getPath is read for TO_PATH below.
                String cacheFileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, cacheFileName);

                Intent startServiceIntent = new Intent(this, FileDownloader.class);
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.TO_PATH", cacheMap.getPath(fromUri));
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.ACCEPT_HEADER", "audio/*");
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that was open at start, so the receiver can
                // later tell whether a result belongs to the cache that is open then.
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUDIO_CACHE_FILENAME", currentFile);
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                startServiceIntent.putExtra("com.mivorio.dev725318.app789114.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                startServiceIntent.putStringArrayListExtra("com.mivorio.dev725318.app789114.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(startServiceIntent);
                // Marked pending only once the downloader has been asked to start; a receiver
                // removes the mark and balances the count.
                addPending(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Only queued or downloading entries get a cancel request. The download count is not touched
     * here; the CANCELLED report from FileDownloader releases it.
     */
    public final void cancelDownload(String fromUri) {
        // Send a cancel request if the download is queued or in progress
        if (cacheMap != null && fromUri != null && !fromUri.isEmpty()) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev725318.app789114.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev725318.app789114.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Results from FileDownloader. A result is applied to the open map if it was started for the
     * open cache or if the open map already knows the URL. A cancel or error ends a download this
     * instance counts even after another cache was opened.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.AUDIO_CACHE_FILENAME");
            // True when the report names the cache that is open now; the checks below also accept
            // URLs the open map already knows.
            final boolean currentCacheFile = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.mivorio.dev725318.app789114.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentCacheFile || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending even when another path started it, so a later
                        // download call for it returns early.
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev725318.app789114.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.mivorio.dev725318.app789114.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentCacheFile || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.TO_PATH");
                        // Marked saved before the DOWNLOADED status is set, so status listeners
                        // see the entry already saved.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Starts the caller's autoplay target. A cancelled
                                    // PendingIntent is skipped without error.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before removePending, which would make isPending false. For
                        // example, a URL pending for a cache that has since been switched away
                        // from still counts, and so it still releases the count.
                        boolean counted = currentCacheFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (counted) {
                            finishDownload();
                        }
                    }
                    // A result for a cache that is not open is also written into that cache's own
                    // file by AudioCacheUpdater, even when the open map knew the URL.
                    if (!currentCacheFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, cacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentCacheFile || cacheMap.isCached(fromUri)) {
                        final long current = intent.getLongExtra("com.mivorio.dev725318.app789114.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.mivorio.dev725318.app789114.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = fileName(toPath);
                        }
                        // Shows the file name of the target path and the byte progress reported by
                        // the downloader.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)current, false)
                                .build();
                        // Same id as the startForeground notification, so the foreground
                        // notification itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    // The open map is updated only for URLs it knows; the count is released for
                    // any download this instance counted.
                    if (currentCacheFile || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (currentCacheFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.FROM_URI");
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (currentCacheFile || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE");
                        // Uses the downloader's message when it has one, and a generic error
                        // broadcast otherwise.
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (currentCacheFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Clamped at zero, so extra calls cannot drive the count negative. For example, with two
     * downloads, the first end takes the count 2 to 1 and changes nothing, and the second takes it
     * to 0, saves the open map if it changed, and leaves the foreground removing the notification.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Forwards a finished download to AudioCacheUpdater, to be recorded in cache file
     * cacheFilename. All extras of the downloader report, autoplay included, are copied, so the
     * updater's reply can carry them back. Nothing is sent if the cache name, the URL or the path
     * is missing.
     */
    private static void startUpdater(final AudioCacheService audioCacheService, final String cacheFilename, String fromUri, String toPath, Intent intent) {
        if (cacheFilename == null || cacheFilename.isEmpty() ||
                fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.mivorio.dev725318.app789114.AudioCacheUpdater.action.SET_DOWNLOADED", null, audioCacheService.getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        updateIntent.putExtra("com.mivorio.dev725318.app789114.extra.KEY", fromUri);
        updateIntent.putExtra("com.mivorio.dev725318.app789114.extra.PATH", toPath);
        ContextCompat.startForegroundService(audioCacheService, updateIntent);
    }

    /**
     * Finishes downloads that were handed to the updater. The count is released only for URLs
     * still pending here, so reports for downloads this instance did not count change nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending URL also releases
                    // the count.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * The delegating methods below do nothing, or return a neutral value, once onDestroy has
     * cleared the open map.
     */
    public final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns "" when no map is open; otherwise the map's path for the URL.
     */
    public final String getPath(String fromUri) {
        String toPath = "";
        if (cacheMap != null) {
            toPath = cacheMap.getPath(fromUri);
        }
        return toPath;
    }

    /**
     * Returns true as soon as a delete is under way, or the entry has been reset because its file
     * is already missing. The outcome of an asynchronous delete arrives later as DELETED or ERROR.
     * It returns false for an empty URL, unavailable storage or an unknown entry.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CacheSettings.isStorageAvailable() && cacheMap.hasEntry(fromUri)) {
                    final String cachePath = cacheMap.getPath(fromUri);
                    if (cachePath != null && cachePath.length() > 0) {
                        File file = new File(cachePath);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    if (success) {
                                        // The callback reads the cacheMap field when it runs, so
                                        // it updates whichever map is open at that time.
                                        cacheMap.setSaved(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, cachePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                                    }
                                }
                            });
                            deleteTask.execute(cachePath);
                        }
                        else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setSaved(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is open, rather than returning null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String fromUri) {
        boolean isCached = false;
        if (cacheMap != null) {
            isCached = cacheMap.isCached(fromUri);
        }
        return isCached;
    }

    public final boolean hasEntry(String fromUri) {
        boolean hasEntry = false;
        if (cacheMap != null) {
            hasEntry = cacheMap.hasEntry(fromUri);
        }
        return hasEntry;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty FILE extra; receivers get only the fact that something
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a file could not be deleted. FILE carries the URL or name involved, and the
     * message carries the failing path.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev725318.app789114.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev725318.app789114.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late report can touch state that is torn
        // down below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save reaches no saver receiver, since it has just been unregistered, so its
        // outcome is not broadcast by this instance.
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry. Its listeners are cleared so it holds no
            // reference to this dead instance; openCache and mergeLoaded reattach listeners when a
            // later instance reuses the map.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
