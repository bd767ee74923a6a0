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
 * IntentService that loads, expands and saves the one playlist shared through a static field. It
 * reports results by local broadcast and saves each status to preferences so other components can
 * read it.
 */
public class Audio306538_PlaylistManager extends IntentService
{
	// Action sent to the service telling it to cancel the current operation.
	private static final String ACTION_CANCEL = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.CANCEL";
	
	// Action sent to the service telling it to load the playlist from the file given as an extra.
	private static final String ACTION_LOAD = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.LOAD";

	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Action sent to the service telling it to expand the shared playlist and optionally save it to file.
	private static final String ACTION_EXPAND = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.EXPAND";

	private static final String BROADCAST_EXPANDED = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Action sent to the service telling it to save the shared playlist to the file given as an extra.
	private static final String ACTION_SAVE = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.SAVE";

	private static final String BROADCAST_SAVED = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast -- error on a save, load or expand operation
	private static final String BROADCAST_ERROR = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.ERROR";

	// Extra params -- the filename of the playlist to load or save; the ID of a playlist; and the status of the operation
	private static final String PARAM_FILENAME = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME";
	private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_STATUS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS";
	
	// Extra params used to build a playlist's entries when expanding it
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Extra param indicating whether the playlist being expanded needs to be saved after expanding or not
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Preferences file and key holding the status of the last operation
	private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	// The in-memory playlist shared with the host activity
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because cancel requests arrive on the main thread while work runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelRequested;  // set to true when a cancel action is received
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio306538_PlaylistManager() {
		super("Audio306538_PlaylistManager");
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio306538_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return Audio306538_PlaylistManager.sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running on destroy, so the file is not left half written.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
			this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		
		if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent runs queued intents one at a
			// time and would only see the cancel after the current job ended.
			if (ACTION_CANCEL.equals(action)) {
				// If we're trying to cancel, set a flag so we know we did that status-wise when we're finished with a loading or expanding
				// cycle.
				this.cancelRequested = true;
				
				if (this.playlistLoader != null)
					this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				
				if (this.expander != null)
					this.expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from a file and broadcast its status as we're dealing with it.  Intent arguments: filename.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Default of 24 hours; createLoadIntent sends 0, which turns off the age check.
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// Cancel is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);

					} else if (playlist != null) {
						// Share the loaded playlist and broadcast that its loading is done, with its ID.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						Audio306538_PlaylistManager.sharedPlaylist = playlist;
						broadcast.putExtra(PARAM_FILENAME, filename);
						broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PARAM_STATUS, this.status.name());
						broadcast.putExtra(PARAM_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the shared playlist from the passed-in entry resources and optionally save it.  Broadcasts the expanded
				// playlist's ID if it succeeds.
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				final Playlist originalPlaylist = Audio306538_PlaylistManager.sharedPlaylist;
				if (originalPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = originalPlaylist != null ? originalPlaylist.id : null;
				
				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PARAM_FILENAME);  // can be empty or NULL
				// A null filename still passes this check; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, originalPlaylist != null ? originalPlaylist.id : null);
					return;

				} else if (originalPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.url);
						if (this.expander != null) {
							// An ID of 0 (a missing extra) makes getStringArray throw
							// Resources.NotFoundException, which is not caught here.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							this.expander.name = originalPlaylist.name;
							this.expander.folder = originalPlaylist.folder;
							this.expander.path = originalPlaylist.path;
							this.expander.cacheDir = originalPlaylist.cacheDir;
							this.expander.activityClassName = originalPlaylist.activityClassName;
							
							playlist = this.expander.addEntries(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The expander field can still hold a builder from an earlier intent when this run
				// built none.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					
				} else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// Tell the player service about the expansion, passing the playlist as it was before expanding.
					AudioService.onPlaylistExpanded(originalPlaylist);
					
					// Replace the shared playlist with the expanded one and broadcast its ID.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					Audio306538_PlaylistManager.sharedPlaylist = playlist;
					broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
					
					// Save the playlist again if it was flagged to do so initially
					if (saveAfterExpanding)
						this.savePlaylist(playlist, filename);

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Save the shared playlist to the filename passed as a parameter.  Broadcasts a "PLAYLIST_SAVED" update if saving
				// is successful.
				this.setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio306538_PlaylistManager.sharedPlaylist;
				final String filename = intent.getStringExtra(PARAM_FILENAME);

				this.savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		this.playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (this.playlistLoader != null) {
			try {
				// Taken before loading, to check the age of the file
				final long now = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
					// Cancelled or failed: no playlist; the caller reports a cancel
					if (this.playlistLoader.isFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);

				} else {
					// Age of the file at the start of loading. A negative age (a file time in the
					// future) counts as stale.
					final long age = now - this.playlistLoader.lastModified;

					// Only use the playlist if its file isn't older than maxAgeMillis;
					// a non-positive max age disables this check
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.playlistLoader.createPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
						
						// Tell the player service about the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					} else this.setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty playlist or filename skips saving and goes straight to the error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
				this.setStatus(PlaylistStatus.SAVING);

				this.playlistLoader = new Playlist.PlaylistLoader(playlist);
				
				if (this.playlistLoader != null) {
					try {
						this.playlistLoader.save(this, filename);
						this.setStatus(PlaylistStatus.SAVED);
						
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(PARAM_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);

						// Returning here on success skips the error status and broadcast below.
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				
				// commit() writes synchronously, so another process or thread reading the status
				// next sees this value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus loadStatus(ContextWrapper host) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = host.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			state = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return state;
	}

	static boolean isExpanding(ContextWrapper host) {
		return loadStatus(host) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper host) {
		final PlaylistStatus state = loadStatus(host);

		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper host) {
		final PlaylistStatus state = loadStatus(host);
		
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio306538_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PARAM_STATUS, this.status.name());
		// Null values are left out, so receivers must expect a missing filename or ID.
		if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.";
	}
}
