/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and in shared preferences, so other components can poll it with
 * getStatus and the is-helpers even after the service stops. A loaded or expanded playlist is kept
 * in a static field, which later expand and save requests read. Cancel requests are handled in
 * onStartCommand on the main thread before queuing, so they can stop a loader or expander that
 * onHandleIntent is running.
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

public class Audio320843_PlaylistManager extends IntentService {
    // ----------------------------------------------------------
    //region Private members
    private static final String ACTION_BASE = "com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.";
    /**
     * Preferences file read by getStatus and written by setStatus; it holds the last status under
     * PREF_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev725318.app789114.Audio320843.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The main thread reads and cancels these in onStartCommand and onDestroy while the worker
     * thread replaces and uses them, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    //endregion

    // ----------------------------------------------------------
    //region Public constants
    public static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a load. It defaults to 86400000, one day, when absent, and a
     * value of 0 or below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays added on expand; any that are absent default to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    //endregion

    public Audio320843_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audio320843_PlaylistManager.class.getSimpleName());
    }
    /**
     * Sets the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    // ----------------------------------------------------------
    //region Overridden methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance; every broadcast below is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save keeps running.
        // Otherwise, a loader that is loading or saving is marked for cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel here can reach
        // work that onHandleIntent is doing on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Sticks for this instance, so every later queued load or expansion on it ends as
                // cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the work starts, so pollers see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancel is checked before the result, so a playlist loaded just before a
                    // cancel is dropped. An expander left cancelled by an earlier expand request
                    // also turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers can fetch it with
                        // getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
                        // loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so later code uses this snapshot even if the static field changes.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "a.pls" with the extra set to true gives true, and an
                    // empty filename gives false. A null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // Cancelled before any building starts: the error broadcast carries the old
                    // id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder gets the old playlist's id and url, and below its name,
                            // folder, path, cache dir and activity class, so the expanded playlist
                            // keeps those.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.url);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = oldPlaylist.name;
                                expander.folder = oldPlaylist.folder;
                                expander.path = oldPlaylist.path;
                                expander.cacheDir = oldPlaylist.cacheDir;
                                expander.activityClassName = oldPlaylist.activityClassName;
                                // Entries from the four resource arrays are added, and then the
                                // new playlist is built.
                                expandedPlaylist = expander.addEntries(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // The expander can be cancelled from the main thread during addEntries, so this
                    // is checked after building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast on the same thread, so the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null playlist or filename there ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    //endregion

    // ----------------------------------------------------------
    //region Supporting methods
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Returns a playlist only when the load was neither cancelled nor failed and passed the
        // age check. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. A
        // cancelled load returns null and leaves the status at LOADING, which the caller replaces
        // with CANCELLED_LOADING.
        Playlist playlist = null;
        // Kept in the field so a cancel from the main thread can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long start = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: start 100000, lastModified 40000 gives age 60000 ms, accepted when
                    // the limit is at least 60000.
                    final long age = start - loader.lastModified;
                    // A limit of 0 or below accepts any age; a negative age, a lastModified after
                    // start, counts as stale unless the limit is 0 or below.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Success sends the saved broadcast and returns early. Invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, where onDestroy finds it but does not cancel it while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Each call persists the status with commit, which writes synchronously, so a getStatus that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status in shared preferences.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * A missing key gives UNKNOWN. A stored value goes through valueOf, so it must match a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the persisted status from shared preferences.
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Max age 0 turns the staleness check off, so any existing file loads whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio320843_PlaylistManager.ACTION_LOAD, null, context, Audio320843_PlaylistManager.class);
        intent.putExtra(Audio320843_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio320843_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Uses the persisted status, so it shows the last request's state even when the service is not
     * running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * True during a save or an expand, as persisted by setStatus.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must check for them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion
}
