/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. A successful load or
 * expansion replaces the static currentPlaylist; expand and save read it, so they act on whatever
 * the last load, expansion or setCurrentPlaylist left there. Each step records its PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress to other components without binding to the service. CANCEL intents are acted on in
 * onStartCommand on the main thread, where they set a flag the worker checks and cancel the active
 * loader or builder.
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
 * Work intents run in arrival order on a single worker thread, so LOAD, EXPAND and SAVE never
 * overlap, while onStartCommand and onDestroy run on the main thread at the same time; that is why
 * the state fields below are volatile.
 */
public class Audio337028_PlaylistManager extends IntentService {
	// Intent actions
    private static final String ACTION_PREFIX = 
    	"com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.";
    /**
     * Every action is the prefix plus a suffix; getActionPrefix returns the prefix so an intent
     * for these private actions can be composed outside this class.
     */
    private static final String ACTION_LOAD = 
    	ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = 
    	ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = 
    	ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = 
    	ACTION_PREFIX + "action.CANCEL";
	// Intent keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME";
    /**
     * These extras hold resource ids of string arrays read by EXPAND, each defaulting to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND: when true and the filename is not empty, the expanded list is saved
     * right after the EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Absent, LOAD uses a one-day limit of 86400000 ms (24 × 60 × 60 × 1000); createLoadIntent
     * puts 0 here, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = 
    	"com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.";
    /**
     * PLAYLIST_LOADED carries filename and playlist id, NOT_LOADED carries status and filename,
     * EXPANDED the new id, SAVED the filename, and ERROR the status plus whichever of filename and
     * id is known.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
    	BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
    	BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
    	BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
    	BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = 
    	BROADCAST_ACTION_PREFIX + "ERROR";
    // Broadcast intent keys
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus constant's name, readable with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS";
    // Preferences
    private static final String PREF_NAME = 
    	"com.mivorio.dev725318.app789114.Audio337028.PlaylistManager";
    /**
     * The status survives in preferences after the service stops, so getStatus can report the last
     * outcome later.
     */
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * Static, so it outlives a single service instance; written by the worker thread on a
	 * successful load or expansion and read at the start of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	// Broadcasters
    private LocalBroadcastManager broadcaster;
	// State
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field, like loader, so a cancel arriving on the main thread can reach the builder
	 * in use.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND before building, and no
	 * shown code clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send this
	 * value, and onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string names the worker thread.
     */
    public Audio337028_PlaylistManager() {
        super("Audio337028_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist newList) {
    	currentPlaylist = newList;
    }

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, since every sendBroadcast below goes through it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left to finish; only loading or saving is told to exit at once.
    	if (status != PlaylistStatus.SAVING &&
    		loader != null &&
    		(loader.isLoading() || loader.isSaving())) {
    		// The loader is cancelled by setting its cancelMode field, not by calling a method.
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    	}
		// The builder is cancelled while it runs or has started; a finished or unused builder is
		// left alone.
		if (expander != null && 
			(expander.isRunning() || 
			 expander.isStarted())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A cancel is handled early, before it is queued like any other intent.
    	if (intent != null) {
        	final String action = intent.getAction();
        	// Handling CANCEL here matters because, once queued, it would only reach
        	// onHandleIntent after the work it is meant to stop.
        	if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
        		if (loader != null) {
        			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// After stopSelf the cancel intent is still passed on and queued, but
        		// onHandleIntent matches no branch for it, so it does nothing there.
        		stopSelf();
        	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. 
     * 
     * This will be done on at most one thread at a time but is not a thread
     * that is used in the UI. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra yields one day; the staleness check itself is in loadPlaylist.
            	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	// An empty or absent filename ends with ERROR_LOADING and an error broadcast that
            	// has no filename extra when the filename is null.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
            	Playlist newList = loadPlaylist(filename, maxAgeMilliseconds);
            	// Cancellation outranks the result: even a playlist that loaded fully is dropped,
            	// and currentPlaylist stays as it was.
            	if (cancelled ||
            		(loader != null && loader.isCancelled())
            		|| (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            	} 
            	else if (newList == null) {
            		// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            		// ERROR_LOADING, which tells receivers why nothing loaded.
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(broadcast);
            	} else {
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// The list is stored before broadcasting, so a receiver calling
            		// getCurrentPlaylist already sees the new one.
            		currentPlaylist = newList;
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, newList.id);
            		broadcaster.sendBroadcast(broadcast);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read into a local once, so the whole expansion works on one list even if the
            	// static field changes.
            	Playlist originalList = currentPlaylist;
            	if (originalList == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String originalListId = originalList.id;
            	Playlist newList = null;
            	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only the empty string counts as missing, so a null filename gives true here;
            	// savePlaylist then rejects the null with ERROR_SAVING.
            	final boolean hasFilename = !"".equals(filename);
            	final boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A cancel received earlier stops the expansion before any resources are read or a
            	// builder is created.
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, originalList.id);
                	return;
            	} else if (originalList != null) {
            		final Resources res = getResources();
            		if (res != null) {
            			// The builder starts from the original list's id and url; receivers learn
            			// the resulting id from newList.id in the EXPANDED broadcast.
            			expander = new Playlist.PlaylistBuilder(originalList.id, originalList.url);
            			if (expander != null) {
            				final String[] files = res.getStringArray(filesId);
            				final String[] titles = res.getStringArray(titlesId);
            				final String[] descriptions = res.getStringArray(descriptionsId);
            				final String[] trackTypes = res.getStringArray(trackTypesId);
            				// Copy original params to new builder
            				expander.name = originalList.name;
            				// Name, folder, path and cacheDir are shared references with the
            				// original list, not copies.
            				expander.folder = originalList.folder;
            				expander.path = originalList.path;
            				expander.cacheDir = originalList.cacheDir;
            				expander.activityClassName = originalList.activityClassName;
            				// Expand playlist
            				newList = expander.addEntries(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// A cancel during addEntries or build is reported as CANCELLED_EXPANDING with the
            	// original list's id.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, originalListId);
                	return;
            	}
            	if (newList != null) {
                	// EXPANDED is set before an optional save, which then moves the status on to
                	// SAVING and then SAVED or ERROR_SAVING.
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told about the original list, not the expanded one.
                	AudioService.onPlaylistExpanded(originalList);
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		currentPlaylist = newList;
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, newList.id);
            		broadcaster.sendBroadcast(broadcast);
            		// The save happens after the EXPANDED broadcast, so receivers hear of the
            		// expansion before the save finishes or fails.
            		if (saveAfterExpand) {
            			if (hasFilename) {
            				savePlaylist(newList, filename);
            			}
            		}
            	} else {
                	// newList stays null when getResources returns null, which ends here as
                	// ERROR_EXPANDING with the original id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, originalListId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever list is current at this moment; with no current list,
            	// savePlaylist reports ERROR_SAVING.
            	final Playlist currentList = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentList, filename);
            }
        }
    }
    /**
     * Load a playlist from a file
     * @return	playlist or null if errors or stale
     */
    private Playlist loadPlaylist(final String filename,
    							  final long maxAgeInMilliseconds) {
    	Playlist newList = null;
		// The new loader is stored in the field so onStartCommand and onDestroy can cancel it
		// from other threads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
    		try {
    			boolean expired = false;
    			// The time is read before loading, so time spent reading the file does not add to
    			// the file's computed age.
    			long millisecsNow = System.currentTimeMillis();
    			// A FileNotFoundException thrown here ends as NOT_FOUND and any other IOException
    			// as ERROR_LOADING, both returning null.
    			loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
    				boolean stale = false;
    				long fileAge = millisecsNow - loader.lastModified;
    				// A max age of 0 or less disables the check; a lastModified in the future counts
    				// as stale. With a one-day limit, a file saved 25 hours ago is stale.
    				if (maxAgeInMilliseconds > 0) {
        				if (fileAge < 0 ||
        					fileAge > maxAgeInMilliseconds) {
        					stale = true;
        				}
    				}
        			if (stale) {
        				expired = true;
                		setStatus(PlaylistStatus.STALE);
        			}
        			if (!expired) {
            			// The playlist is built only for a fresh file; FRESH is set and
            			// AudioService notified only after createPlaylist returns.
            			newList = loader.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(newList);
        			}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		} catch (FileNotFoundException e) {
        		newList = null;
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		newList = null;
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
		return newList;
    }
    /**
     * Save playlist to a file
     */
    private void savePlaylist(final Playlist playlist, 
    						  final String filename) {
    	// A null or empty filename, or no playlist, is rejected before any loader is created.
    	if (playlist == null ||
    		filename == null ||
    		"".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
		// Set again here because EXPAND reaches this method with status still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see the save in progress; it leaves it running
		// because status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		final Intent broadcast = new Intent();
    		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(broadcast);
    		// Returning here keeps a successful save from falling through to the error report
    		// below.
    		return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    /**
     * Set status and save in preferences
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	// The field is updated first, so a broadcastError that follows on this thread sends the
    	// new status.
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, newStatus.name());
    			// commit writes synchronously, so the worker waits until the status is stored and
    			// a later getStatus call sees it.
    			editor.commit();
    		}
    	}
    }
    /**
     * Get status from preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		// With no stored status, for example before any request has run, the result stays
    		// UNKNOWN.
    		if (prefs.contains(PREF_STATUS)) {
    			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    			// valueOf throws IllegalArgumentException if the stored string matches no
    			// PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return status;
    }
    /**
     * Get whether playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Get whether playlist is expanding or loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = 
    		getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    /**
     * Get whether playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = 
    		getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    /**
     * Create intent to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	// An explicit component intent, so only this service receives it.
    	Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Audio337028_PlaylistManager.class);
    	playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
    	// Max age 0 turns the staleness check off, so a load started this way accepts a file of
    	// any age.
    	playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return playlistLoadIntent;
    }
    /**
     * Helper to broadcast errors
     */
    private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in force at the time of the call, which the caller has just set.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
    }
    /**
     * Gets the action prefix for intents and broadcasts
     */
    public static String getActionPrefix() {
    	// Exposes only the work-action prefix; the broadcast actions use a separate prefix.
    	return ACTION_PREFIX;
    }

}
