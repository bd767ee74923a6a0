/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A single static playlist is handed
 * between steps: a fresh load or a successful expansion replaces it, and expansion and save read
 * it. Each stage writes a PlaylistStatus both to a field and to private SharedPreferences, so
 * other components can poll it through readStatus and its helpers. A CANCEL request is handled on
 * the main thread in onStartCommand, where it flags the instance and cancels whichever loader or
 * expander is active.
 */
package com.mivorio.dev725318.app789114;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving {@link Playlist}s in a background thread.
 */
public class Audio338013_PlaylistManager extends IntentService {

    /**
     * Preferences file that setStatus writes under the key "STATUS" and readStatus reads back;
     * being persisted, the value outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager";

    /**
     * Request actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; each is sent with CATEGORY_DEFAULT through the local broadcaster, so it
     * stays inside this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; unlike the action strings they lack the Audio338013 segment, so they do not
     * start with the value getActionPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; LOAD (when fresh) and EXPAND replace it,
     * while EXPAND and SAVE take a snapshot of it before working.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist also replaces it, so it may be a saving loader rather than a
     * loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio338013_PlaylistManager() {
        super("Audio338013_PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When status is SAVING, a running loader is left alone so a save can finish; otherwise a
     * loader that is loading or saving is set to CANCEL, and an expander that is started or
     * running is cancelled.
     */
    @Override
    public void onDestroy() {
        // clean up...
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so a CANCEL reaches a load or expand that is
                // already running instead of waiting behind it in the queue. The flag never
                // resets, so every later load or expansion on this instance is treated as
                // cancelled.
                cancelled = true;
                if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            //strategy is to set current status as we complete stages
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING before any
                // loader is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                //load using the playlist loader
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                //completed loading...
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    //broadcast cancellation as error
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {//loaded & FRESH
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before sending, so a receiver calling
                        // getSharedPlaylist sees the newly loaded one.
                        sharedPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {//not fresh/error
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING),
                        // so receivers can tell why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            //EXPAND the shared playlist, using EXTRAS
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot, so a setSharedPlaylist call during expansion does not change the
                // source used here.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    //resource ids of the arrays used for expanding
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, which is never a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save follows only when the flag is set and the filename is not empty. With a
                    // null filename and the flag true, "".equals(null) is false, so saveAfter is
                    // true and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips building entirely and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled) {
                        //broadcast cancellation as error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            //Create and execute a new PlaylistBuilder to get an expanded playlist
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.url);
                            if (expander != null) {
                                // Each of the four arrays comes from its own resource id;
                                // addEntries receives them together.
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes its name, folder, path, cacheDir and
                                // activityClassName from the playlist being expanded.
                                expander.name = sourcePlaylist.name;
                                expander.folder = sourcePlaylist.folder;
                                expander.path = sourcePlaylist.path;
                                expander.cacheDir = sourcePlaylist.cacheDir;
                                expander.activityClassName = sourcePlaylist.activityClassName;
                                //execute
                                expandedPlaylist = expander.addEntries(fileNames, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    //completed processing...
                    if (expander != null && expander.isCancelled()) {
                        //broadcast cancellation as error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast; an optional save below then moves
                        // the status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        //set the expanded playlist as sharedPlaylist and broadcast PLAYLIST_EXPANDED with its id
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs on this same worker thread after the broadcast, so any
                        // queued request waits until it completes.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {//not expanded/error
                        //broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {//no shared playlist to expand
                    // Nothing was loaded or set yet, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            //SAVE the shared playlist
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Snapshot of the shared playlist; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist sharedPl = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPl, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it is non-empty, not cancelled and fresh; every other outcome
     * returns null. STALE, NOT_FOUND or ERROR_LOADING is left in status for the caller, but a
     * cancel leaves LOADING so that the caller can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is made for each load and stored in the field so onStartCommand and
        // onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the file's age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or empty load returns null; the caller reports a cancel, and an empty
                // or unreadable file is an error.
                if (loader.isCancelled() || loader.isEmpty()) {
                    //Cancelled or empty: null playlist
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = start - loader.lastModified;
                    // A max age of zero or less accepts any age, and createLoadIntent always
                    // passes 0. Otherwise, with start 10000 and lastModified 4000, age is 6000 and
                    // the playlist is fresh only if the max age is at least 6000. A lastModified
                    // later than start gives a negative age, which counts as stale.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller stores it as shared
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This catch must stay before IOException: FileNotFoundException is a subclass,
                // and the reverse order is a compile error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * The single success path returns after broadcasting PLAYLIST_SAVED; a null playlist, a null
     * or empty filename and an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so a CANCEL can reach
            // the save; onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus from another component right after this call
     * sees the new value; the field is set first for this instance's broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    /**
     * These helpers read the persisted value, so they report the last stage written, which may be
     * from an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper activity) { return PlaylistStatus.EXPANDING == readStatus(activity); }
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus ps = readStatus(activity);
        return PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps;
    }
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus ps = readStatus(activity);
        return PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps;
    }
    /**
     * Builds an explicit intent addressed to this service for use with startService; a max age of
     * 0 makes any loaded file count as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio338013_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null, so a receiver must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Common prefix of every request action and broadcast action string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.";
    }
}
