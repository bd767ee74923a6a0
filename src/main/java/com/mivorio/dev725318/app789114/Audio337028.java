/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and controls playback through
 * a bound AudioService. onCreate builds the list straight from resource arrays, or asks
 * Audio337028_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new Playlist, which it then syncs to the service. onStart
 * binds the service and registers three local receivers, and onStop undoes both, so service-driven
 * UI updates flow only between those two calls. Playback state reaches the screen through
 * playerConnection and AudioServiceReceiver, which both end in refreshPlayerUi and
 * updatePlayPauseButtons. Row context menus cover track info dialogs, setting a ringtone behind
 * two permission checks, sharing and cache actions.
 */
package com.mivorio.dev725318.app789114;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons wired in onCreate, and as the row click and
 * row context-menu listener of PlaylistAdapter, so onClick, onItemClick and onCreateItemMenu all
 * receive events from views this activity sets up itself.
 */
public class Audio337028 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.OnCreateItemMenuListener {

    /**
     * Found in onCreate; playTrackAt, onClick, the receivers and the cache task read its adapter
     * directly, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used in two places: refreshPlaylistAdapter scrolls it to the saved row, and
     * savePlaybackState reads the first fully visible row; both use the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when refreshNeeded holds, and null otherwise; while it is
     * null, startRefreshSpinner records the request in progressWhenReady instead of expanding the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: true when startRefreshSpinner ran before the menu existed;
     * onCreateOptionsMenu acts on it, and it is saved across rotation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable lists and saved
     * as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; it gates
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

	private static boolean enabledFlag = true;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver, and both share paths turn
     * it into the fallback label in the listening_to text.
     */
    int accentColorIndex = -1;
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle; it is saved across rotation and compared
     * against the no_track string to decide whether the title should be refetched or cleared.
     */
    private String statusText;

    /**
     * Track to start once both the list and the service are ready, taken from the "AutoPlayTrack"
     * extra; -1 means none. It is reset to -1 after use, so a later rebind does not start it
     * again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation read at the end of onCreate; stays -1 when there is no default display.
     */
    private int rotation = -1;

    /**
     * The activity's current list. It is replaced when the playlist manager reports a load or
     * expansion, and playerConnection may swap it for the service's own object when isSameAs
     * holds, after which both refer to one instance.
     */
    private Playlist playlist;
    /**
     * Request to start index 0 when the service or adapter next becomes ready; onCreate sets it
     * false and each use clears it again.
     */
    private boolean startFromFirst;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Looked up again by refreshPlayerUi and set to null in onStop, which makes progressUpdater
     * stop touching it after the activity stops.
     */
    private SeekBar seekBar;
    /**
     * Cached view lookups. trackTitleView is also set to null in onStop and playTrackAt, which
     * makes refreshPlayerUi treat the title as stale and fetch it again from the service.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Play and pause share one place in the bar; updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Reused by showToast, so repeated mode changes replace the shown message instead of queueing
     * a new toast each time.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls; it starts at this fixed value and applyToolbarTheme overwrites
     * it when the toolbar theme resolves or a swatch text color arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy; nearly every
     * playback path checks it for null, since it stays null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * Switches for the row context-menu entries and the toolbar share item; all start true and are
     * checked both when building the menu and when handling a choice.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean menuShareEnabled = true;

    // Toggles the visibility of the current time while paused.
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it
     * (dialog removal, the body of showTrackInfo) run on the main thread even when the caller is a
     * task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances of this activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.Reachability reachability = new MivorioActivity.Reachability();


    @Override
    protected boolean isParentReachable() {
        // The check is delegated entirely to the static Reachability helper.
        return reachability.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity gets these class names from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		// The analytics title reuses the string resource that onCreate sets as the toolbar title.
		return getString(R.string.Audio337028_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		// Fixed category label reported to analytics for every audio screen.
		return "Audio";
	}

    @Override
    protected void setContentView() {
        // Called by the base class; the audio_main layout holds the controls stub, the recycler
        // and the ad container that onCreate then looks up.
        setContentView(R.layout.audio_main);
    }

	/**
	 * Set at the start of onCreate; onStart and onStop register and unregister all three receivers
	 * through it, so they must run after onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Wires the views, restores saved state, then either builds the list from resource arrays or
	 * asks the playlist manager to load it; binding to the service waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio337028_activity_title);

        // The controls bar is a stub inflated here with the music_controls layout; if inflation
        // yields no view, the stub is hidden instead of leaving an empty area.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id; the music controls are found later by their
            // child ids.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached; updatePlayPauseButtons fills the same
        // fields lazily.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		// Previous, next, shuffle and repeat are not cached; applyToolbarTheme and the indicator
		// updaters find them again by id whenever they need them.
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
            btn.setOnClickListener(this);
        }
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so item
        // changes do not force the recycler itself to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value set earlier by any other path is kept.
        if (accentColorIndex == -1) {
            accentColorIndex = ColorResolver.getColorIndex(this);
        }

        // Set when a track-info fetch was in flight at the last save; it removes the age limit
        // from the playlist load further down.
        boolean gettingTrackInfo = false;
        // Everything onSaveInstanceState wrote is read back here, so the keys in both methods must
        // match exactly.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means the progress dialog was up when the state was saved;
            // onPrepareDialog for DIALOG_PROGRESS reads this field to start the fetch again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // Track info strings come back so a reopened info dialog shows the same content when
            // fillTrackInfoView runs.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the last title also runs setTrackTitle, which caches the title view for
            // later updates.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The restored flags are kept only while the playlist manager is still loading or
            // expanding; in the other branch playlistExpandable and refreshNeeded are recomputed.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // The starting intent may name a track to autoplay; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        // With no load or expansion running, one of two paths is taken: an expandable list is
        // loaded from the saved file (and expanded instead if that fails, via
        // PLAYLIST_NOT_LOADED), while any other list is built at once from the resource arrays.
        if (!Audio337028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio337028_track_types,
                    R.array.Audio337028_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist is trusted for up to a day; 24 * 60 * 60 * 1000 = 86,400,000
                // ms. A value of 0 skips the age check, accepting any stored file, while the
                // track info dialog is showing or info is being fetched.
                final long maxAgeMs;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // A list that needs no expansion takes no round trip through the manager: the
                // builder is given the same files, titles, descriptions and types arrays that
                // expandPlaylist sends, and the adapter is attached immediately.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder for the tracks; onPrepareDialog prefixes asset URIs with it and
                // setRingtone passes it to SetRingtoneService.
                builder.folder = "Audio337028/playlist_789114_725318_337028";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio337028_track_files,
                        R.array.Audio337028_track_titles,
                        R.array.Audio337028_track_descriptions,
                        R.array.Audio337028_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so the user's last choice
                // applies to the new list.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Both id and activityClassName are set to this activity's class name.
                resourceBuilder.id = getClass().getName();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion started earlier is still running and its broadcast will deliver
            // the list, so no new request is made; expandability is recomputed only on a fresh
            // start, since saved state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio337028_track_types,
                        R.array.Audio337028_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is shown only for an expansion in progress, the same case in which
            // expandPlaylist starts it.
            if (Audio337028_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // So the music player volume controls are active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad later repeats this exact call into the same container.
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch has arrived yet, so the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A swatchTextColor of -1 takes the primary color from the toolbar theme attribute; any other
     * value is used directly. If the attribute resolves to 0, the primary keeps its earlier value
     * and the secondary equals it. Example: a swatch text color with no theme attribute tints
     * play, pause, the texts and both indicators with that one color.
     */
    private void applyToolbarTheme(int swatchTextColor) {
        // Set the primary color for the audio player controls.
        if (swatchTextColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            primaryColor = swatchTextColor;
        }
        // Set the secondary color after the primary because the secondary color can depend on it.
        secondaryColor = primaryColor;
        // The theme is resolved a second time for the secondary color, which is computed from the
        // primary just set.
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Apply the primary and secondary colors to the different audio controls.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch to the primary when a mode is active.
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * A swatchColor of -1 leaves the controls background as it is; the text color is always passed
     * on, and applyToolbarTheme treats -1 there as a fallback to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service and registers the three local receivers, each guarded so a second
     * onStart without an onStop does not duplicate them; it ends with refreshPlayerUi, which shows
     * the reset state until the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous; serviceBinding marks the pending bind until playerConnection
        // reports, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev725318.app789114.audio.action.START",
                    null, this, AudioService.class);
            // The start intent carries a player type of 0, the same value the play paths send.
            i.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track and error broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the set and error broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the manager's loaded, not loaded, saved, expanded and error broadcasts, which
        // drive the playlist swaps in PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually shows the reset controls; playerConnection
        // calls it again once the service is known.
        refreshPlayerUi();
    }

    /**
     * On return from the stopped state an expandable list follows the manager's last status:
     * EXPANDED runs a fresh expansion, SAVED reloads the file with the one-day limit (24 * 60 * 60
     * * 1000 = 86,400,000 ms), and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio337028_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the scroll row, player state and current index to the activity's preferences each
     * time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same call as in onCreate, run again when the base class reports a delayed ad load.
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache task, unbinds and unregisters what onStart set up, drops cached views and stops the
     * spinner. The save comes first so it still runs while the service is bound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio337028_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending, since bindService was already called; both
        // flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again by refreshPlayerUi and setTrackTitle after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running track-info task and drops the pending item and the service reference
     * before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class builds the retained object.
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Writes the keys onCreate reads back. The track-info scroll offset is taken from the live
     * view only while the dialog is showing; otherwise no offset is written and onCreate reads its
     * default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch is pending; onCreate uses its presence to
        // detect an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate; this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers a playlist with settings but no tracks with the manager, then starts EXPAND with
     * the four array resource ids, the file name and SAVE_AFTER_EXPANDING set to true; the result
     * arrives as PLAYLIST_EXPANDED or ERROR and the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent i = new Intent(
                "com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337028_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio337028/playlist_789114_725318_337028";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        builder.activityClassName = getClass().getName();
        // The builder settings reach the manager through its static current playlist rather than
        // through the intent extras.
        Audio337028_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337028_track_files);
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337028_track_titles);
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337028_track_descriptions);
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337028_track_types);
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter, restores the stored scroll position, then starts any
     * pending autoplay. Autoplay only runs when the service is stopped, or paused on a different
     * list.
     */
    private void refreshPlaylistAdapter() {

        // Returns early if onCreate has not yet found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and menu listener;
        // later calls only hand the existing adapter the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio337028));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState; 0 when nothing has been saved yet.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0); // default is 0
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the list and a bound service; without the service it waits for
        // playerConnection, which checks the same fields.
        if (playlist != null && audioService != null) {
            final boolean sameList;
            // Example: AutoPlayTrack 3 with the service stopped plays index 3; with the service
            // paused on this same list nothing starts, so the paused track is kept. In both cases
            // the index is cleared.
            if (autoPlayTrackIndex >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startFromFirst) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so startFromFirst is left untouched.
                return;
            }
            startFromFirst = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored; any other index goes straight to
        // playTrackAt.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Points the playlist at the track, then asks the service to play that index. The service's
     * own start position is reset to 0, because the index is sent in the intent.
     */
    private void playTrackAt(int trackIndex) {
        // The index is recorded even when nothing can be played yet, so savePlaybackState stores
        // it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
		}
        // The adapter's item decides whether there is something to play; a null item or an unbound
        // service sends nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // The service gets this activity's list first, so the index in the intent refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Dropping the cached title view makes the next refreshPlayerUi take the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound at the moment, for example after a disconnect, the same
            // intent is used to bind again; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by every instance, holding the repeat and shuffle modes;
        // getPreferences, used for the scroll row and player state, is a separate per-activity
        // file.
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the list and the indicator, stores it with commit, a
     * synchronous write, and shows the message when it is not empty; menu callers pass null and
     * change the mode silently, button callers pass a toast text.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the activity's list and, if the service holds a list in a different order, that
     * list as well. A list in the same order is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens only when SHUFFLE is chosen; switching back to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When there is no activity list, the service list is reshuffled whenever SHUFFLE is
        // chosen.
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preference keys; the shuffle mode is stored under "PLAYLIST_MODE".
     */
    private static final String PREF_REPEAT_MODE =
            "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE =
            "PLAYLIST_MODE";

    /**
     * Reads the stored name and converts it with valueOf; with nothing stored, the default name
     * gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The fallback to the list, then the service, then OFF applies only
     * when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL and read from "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns when onCreate has not set up the layout manager yet.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such as an
        // empty list, and that is stored as 0. Example: rows 4 to 9 fully on screen store
        // listIndex 4.
        final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstVisibleItem == -1 ? 0 : firstVisibleItem;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // State and index are stored only when a list exists; the state name is the list's
                // playerState, which syncServicePlaylist copies from the service.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is forced into the toolbar with its icon when enabled and removed otherwise. The
     * refresh item exists only when refreshNeeded holds; keeping a reference lets
     * startRefreshSpinner expand it, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (menuShareEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base-class overload receives the inflater and a false flag, and its result becomes
        // this method's result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored preferences rather than the menu's last state. Example: stored ALL_TRACKS checks
     * repeat_mode_all, while OFF keeps the default repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Context menu groups.
    private static final int TO_RINGTONE_DIR = 1;
    /**
     * The three sound groups, 1 to 3, also serve as permission request codes in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int TO_NOTIFICATION_DIR = 2;
    private static final int TO_ALARM_DIR = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * Cache and playback groups; as with the others, each value only needs to differ from the
     * rest, since onContextItemSelected switches on it.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_FROM_START = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int DELETE_CACHE = 19;

	/**
	 * Handled ids set result to true; unhandled ones reach the base class. The shuffle entries
	 * leave result false, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
		// Handle item selection.
		switch (item.getItemId()) {
			// Refresh stores the scroll row first, then asks the manager to expand again; the
			// spinner starts inside expandPlaylist.
			case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The share text prefers the service's now-playing title plus the URI of a remote
            // current item; without a prepared service it uses the list's current item, and
            // failing both it names the accent color label. Example: now playing "Song" with a
            // remote item gives listening_to applied to "Song", then a space and the URI.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorResolver.getLabel(this, accentColorIndex));
                }
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a list; without one result stays false and the base class
            // handles the item.
            case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Stop reports itself handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
		}
	    return result || super.onOptionsItemSelected(item);
	}

    /**
     * True only when the service is bound and its list isSameAs this activity's; most UI updates
     * are skipped otherwise, so playback of another list does not show on this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which is
     * how onContextItemSelected tells the choice apart. An invalid position builds no menu, and
     * the ringtone entry also needs isPhoneCapable.
     */
    @Override
    public final void onCreateItemMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        // The info entry appears only when the row has an item.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (contextRingtoneEnabled && isPhoneCapable()) {
            menu.add(TO_RINGTONE_DIR, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
            menu.add(TO_NOTIFICATION_DIR, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
            menu.add(TO_ALARM_DIR, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemMenu; -1 means the item did not
        // come from this menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The fetch starts in onPrepareDialog, which reads pendingItem, so pendingItem has to
            // be set before showDialog.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Each sound kind first needs WRITE_SETTINGS; without it the user is sent to the
            // system settings screen, and onActivityResult continues with the stored type and
            // position.
            case TO_RINGTONE_DIR:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(TO_RINGTONE_DIR, position);
                    } else {
                        requestWriteSettingsPermission(TO_RINGTONE_DIR, position);
                    }
                }
                break;
            case TO_NOTIFICATION_DIR:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(TO_NOTIFICATION_DIR, position);
                    } else {
                        requestWriteSettingsPermission(TO_NOTIFICATION_DIR, position);
                    }
                }
                break;
            case TO_ALARM_DIR:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(TO_ALARM_DIR, position);
                    } else {
                        requestWriteSettingsPermission(TO_ALARM_DIR, position);
                    }
                }
                break;
            // Per-row sharing uses buildShareText and falls back to the accent color label when
            // the item gives no text.
            case SHARE:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorResolver.getLabel(this, accentColorIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Live streams and items that cannot be downloaded are skipped. Otherwise a download
            // is queued whose completion fires resultPi, a PendingIntent starting AudioService
            // with the PLAY action for this row; the play intent also carries a PendingIntent for
            // the manager's load intent and the list id.
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps the PendingIntent distinct: with flags 0, an
                        // existing one with the same code and an equal intent would be returned
                        // with its old extras.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist actionPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev725318.app789114.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                        if (actionPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_ID",
                                    actionPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337028_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev725318.app789114.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio337028_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent resultPi =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resultPi != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes as an intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, resultPi);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev725318.app789114.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev725318.app789114.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT",
                                        resultPi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download sends AUTOPLAY false and no play intent.
            case DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev725318.app789114.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev725318.app789114.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one the choice is ignored.
            case CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries go through playTrackAt, which sets the service's start position to
            // 0.
            case PLAY:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case PLAY_FROM_START:
                {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop act only when the row is the service's current track on this same
            // list; other rows are ignored.
            case PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the cached progress is cleared; for
            // any other row only the cached progress is cleared, which needs the cache service.
            // The list is redrawn only if something was reset.
            case RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service or, when unbound, through an ACTION_DELETE
            // intent.
            case DELETE_CACHE:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev725318.app789114.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every handled group returns true below.
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * permissionRequestType and pendingItemIndex hold the sound kind and row waiting on a
     * permission; -1 means nothing is pending, and each path that ends the wait resets both.
     */
    private int permissionRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Second gate after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE. With it granted the sound is set
     * at once; otherwise a rationale dialog or the system prompt asks, using the type (1 to 3) as
     * the request code so onRequestPermissionsResult knows which kind to set.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK requests the permission; Cancel and any other button drop the
                                // pending request.
                                switch(i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the group constant to its RingtoneManager type; an unknown type sets nothing
            // but still clears the pending state.
            switch (type) {
                case TO_RINGTONE_DIR:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TO_NOTIFICATION_DIR:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TO_ALARM_DIR:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener buttonListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the three sound request codes are handled here, each needing a non-empty result whose
     * first entry is granted. The pending state is cleared afterwards in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case TO_RINGTONE_DIR:
                // An empty grantResults array means the request was interrupted; it is treated as
                // a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TO_NOTIFICATION_DIR:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TO_ALARM_DIR:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS_CODE = 50;

    /**
     * Stores the kind and row, then shows a dialog whose OK opens the manage-write-settings screen
     * for this package; the stored values are picked up again in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestType = type;
        pendingItemIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev725318.app789114"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older releases the permission is
        // granted at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Ids for the managed dialogs opened with showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Whether the info dialog is open; its OK and cancel listeners clear it, and it is saved
     * across rotation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and reused by fillTrackInfoView and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset applied by fillTrackInfoView after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog; showTrackInfo fills them and leaves artist, album and year
     * empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;

    private static final int DIALOG_PROGRESS = 3;

    /**
     * Row whose info is being fetched; set before DIALOG_PROGRESS is shown and cleared when a
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    PendingTask pendingTask;
    /**
     * URI of the last fetch that failed; volatile, so a write from one thread is seen by others. A
     * repeat request for the same live stream skips the network and shows the basic info.
     */
    volatile String lastBadHtml;

    /**
     * File name of the preferences opened by getPrefs.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "com.mivorio.dev725318.app789114.AudioActivity";

    /**
     * cacheTask is cancelled in onStop; cacheRequest is dropped when the cache service
     * disconnects.
     */
    private CacheSyncTask cacheTask;
    private CacheRequest cacheRequest;

    /**
     * True only with a bound cache service and a non-empty URI whose cached file exists.
     */
    private boolean cachedFileExists(final String uri) {
        // The path comes from the cache service, so the check cannot run while it is unbound.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the player is
     * doing, on a background thread, then redraws the list if any record changed. It works through
     * its activity field, which doInBackground dereferences and so must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio337028 activity;

        @Override
        final protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task redraws
            // nothing.
            final Boolean result = (Boolean)o;
            if (isCancelled()) {
                return;
            }
            // Redraws only when a record changed and the recycler still exists.
            if (result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a list or a bound cache service there is nothing to reconcile and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean useCache = CacheSettings.isEnabled();
                final boolean download = CacheSettings.isDownloadAllowed();
                // With a player bound, the saved and downloaded checks of the branch below are
                // made, plus download starts and playing-state updates.
                if (activity.audioService != null) {
                    final boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On a different list the tracks are compared against AudioItem.none() instead
                    // of the service's current item.
                    final AudioItem currentItem = matches ? activity.audioService.getCurrentItem() :
                            AudioItem.none();
                    final int size = activity.playlist.size();
                    // The loop ends early once cancel has been requested.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String url = track.uri;
                        final boolean current = track.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(url)) {
                            final CacheItem item = activity.audioCacheService.getItem(url);
                            // A saved record loses its saved flag when caching is off or its file
                            // is missing.
                            if (item.saved) {
                                if (!(useCache && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(url)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            final CacheItem.CacheState state = item.state;
                            // Queued downloads are requested when downloading is allowed; a record
                            // still marked PLAYING or STREAMING that is not the service's current
                            // track is set to STOPPED.
                            if (download && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!matches || !current) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the loop moves on
                        // without flagging a change.
                        if (matches && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a player only the saved and downloaded checks run.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String url = track.uri;
                        if (activity.audioCacheService.isCached(url)) {
                            final CacheItem item = activity.audioCacheService.getItem(url);
                            if (item.saved) {
                                if (!(useCache && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(url)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        final protected void onCancelled() {
        }
    }

    /**
     * Called from task callbacks; it clears the pending fetch at once and posts the dialog work to
     * the handler, which runs it on the main thread. Example: item "Radio" with song "Tune" gives
     * a title of "Radio", two line separators, then "Tune"; an info of null or none() gives the
     * item title alone.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Compared by identity with TrackInfo.none(), the value the error callbacks
                    // pass.
                    if (info == null || info == TrackInfo.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online string; the block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the URI whose fetch last failed; onPrepareDialog uses it to
     * avoid fetching again a stream that just failed.
     */
    private boolean hasNewMetadata(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Blanks the track info fields, so nothing of an earlier track survives.
     */
    static void resetTrackInfoState(Audio337028 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoViews(Audio337028 activity) {
        // Refills the dialog views from the current field values.
        activity.fillTrackInfoView();
    }

    /**
     * Ends the "getting info" state, as showTrackInfo does; calling it twice does no harm.
     */
    static void prepareTrackInfoDialog(Audio337028 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(DIALOG_PROGRESS);
    }

    /**
     * Runs once per id under the managed-dialog scheme, while onPrepareDialog runs on every show,
     * so fetching and filling happen there. OK and cancel on the info dialog both clear
     * showingTrackInfo so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it after creation.
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                {
                    // Cancelling the indeterminate dialog stops the running task and removes the
                    // dialog, so the next showDialog builds a fresh one.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (pendingTask != null) {
                                        pendingTask.cancel(true);
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                }
                            });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, refills its views. For the progress dialog, starts the fetch for
     * pendingItem: live streams use MetadataTask unless their URI last failed, assets are opened
     * as an AssetFileDescriptor for AssetInfoTask, and other items use StreamInfoTask. Every
     * success and error callback ends in showTrackInfo, which removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    fillTrackInfoView();
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingItem;
                // With no item there is nothing to fetch; the removal is posted, so it runs after
                // this show completes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    break;
                }
                if (item.trackType.isLiveStream()) {
                    // A stream whose last fetch failed goes straight to showTrackInfo with none().
                    if (hasNewMetadata(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.MetadataTaskCallback callback =
                            new MetadataTask.MetadataTaskCallback() {
                                @Override
                                public final void onPostExecute(MetadataTask task, TrackInfo info) {
                                    // Success clears the failure record; each error stores the
                                    // failing URI.
                                    lastBadHtml = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url) {
                                    lastBadHtml = url;
                                    showTrackInfo(item, TrackInfo.none());
                                }
                            };
                        final MetadataTask metadataTask =
                            new MetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.none());
                    }
                } else {
                    pendingItem = item;
                    final PendingTask.PendingTaskCallback callback =
                            new PendingTask.PendingTaskCallback() {
                                @Override
                                public final void onPostExecute(PendingTask task) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, task.getTrackInfo());
                                }

                                @Override
                                public final void onError(String url) {
                                    lastBadHtml = url;
                                    showTrackInfo(item, TrackInfo.none());
                                }
                            };
                    // Assets sit under the playlist folder. Example: folder "F" and uri "a.mp3"
                    // open "F/a.mp3"; a null or empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor asset = getAssets().openFd(url);
                            assetInfoTask.execute(new AssetFileDescriptor[]{asset});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(Audio337028.this)
                                                .setMessage(getString(R.string.error_information_cannot_be_retrieved,
                                                        item.title))
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                    }
                                                })
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask streamInfoTask =
                                new StreamInfoTask(callback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the track info fields into the track-info view, when it exists; onPrepareDialog and
     * refreshTrackInfoViews both use it.
     */
    private void fillTrackInfoView() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty or null title shows the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleView.setText(trackInfoTitle);
            } else {
                titleView.setText(getString(R.string.track_has_no_title));
            }
        }
        // Each optional section (artist, album, year, server status, description) shows its
        // heading, divider line and text only when its field is non-empty, and hides all three
        // otherwise.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the new description has been laid out.
                final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the write-settings return is handled, and resultCode is not consulted: canWriteSettings
     * is asked directly. With access, the stored request moves on to the storage permission step;
     * without it the pending state is dropped. Every result also reaches the base class.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Continue with the pending operation if settings may now be written.
            case REQUEST_MODIFY_SYSTEM_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(permissionRequestType, pendingItemIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true :
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn for mounted external storage, a list, a valid row, a row that is not a live
     * stream and, for ringtones, telephony; it then passes the item, asset folder and
     * RingtoneManager type to SetRingtoneService. Each failure shows a toast, most naming the
     * sound type.
     */
    private void setRingtone(int position, int type) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item =
                playlist.isValidIndex(position) ?
                            playlist.getItem(position) : null;
        if (item != null) {
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
            } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                final Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            }
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds "Title (artist, album, year)", adds the URL for remote items, and falls back to the
     * URL alone when there is no title. With title "A", artist "B" and year "C" it gives "A (B,
     * C)". It goes through the listening_to string, and is empty without a title or URL.
     */
    private String buildShareText(final AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                trackTitle = title;
                // Parentheses appear only if at least one of artist, album or year is present,
                // joined by commas in that order. Example: album "X" and year "Y" with no artist
                // give "T (X, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title the URI alone is used, or nothing when it is empty too.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Dispatches by view id. Play starts the list's current index, or 0 with no list. Previous and
     * next go to the service when it plays this list, and otherwise only move the list's index and
     * redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play does nothing while no service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored mode, not the list's, decides which way the toggle goes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and always clears the deferred request, so a stopped spinner
     * is not restarted when the menu is built.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * When the service plays this list, it enables the seek bar with the duration as its range,
     * fills the times and title, and starts the one-second updater if playing; otherwise it resets
     * the controls to zero and no_track. Without a seek bar in the layout nothing is updated.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refetched only when the cached view was dropped, or the title
                    // is unset or is the placeholder, so text set by the receivers is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        final String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    final int position = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater then reposts itself every 1000 ms while the service
                        // plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is set on every refresh, replacing the last one; only user drags move
                // the playback position, and only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is not bound or plays a different list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * File the manager loads from and saves to; it also goes into the manager's load intent in
     * DOWNLOAD_AND_PLAY.
     */
    private static final String PLAYLIST_FILENAME = "Audio337028_playlist.json";

    /**
     * Asks the manager to load the saved file no older than maxAgeMillis; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.action.LOAD",
                null, this, Audio337028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Makes the current list the manager's current playlist, then starts the SAVE action with the
     * file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.action.SAVE",
                null, this, Audio337028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio337028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // If the player is playing the playlist then only display the pause icon.
        // If the player is playing but NOT playing the playlist the play icon should be shown.
        isPlaying = isPlaying && isPlayingPlaylist();

        // Both buttons are found lazily and toggled in opposite directions.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints with the primary color and keeps the current image; SEQUENTIAL and any other
     * mode restore the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain repeat icon, both
     * with the primary tint; OFF and any other mode use the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView btn =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing; the single Toast is given new text so a new message
     * replaces the old one.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; a layout without it is skipped.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as for the total time; stopBlink relies on this field being set.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives rotation and still
     * governs later refreshes.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the timer and forces the current time visible, since a blink may have left it hidden;
     * nothing happens until the time view has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Actions sent to AudioCacheService by intent when it is not bound.
     */
    private static final String ACTION_DOWNLOAD =
            "com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.mivorio.dev725318.app789114.AudioCache.action.DELETE";

    /**
     * On connect it takes the service from the binder, refreshes the UI, restarts the blink if
     * this list is paused, then reconciles the lists and runs any pending autoplay; the indicators
     * then follow the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // A missing or empty service list receives this activity's list; a matching one
            // replaces this activity's list, so both share one object; a different non-empty list
            // is left as it is.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only serviceBound is cleared; the audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // This manages the connection to AudioCacheService.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect it switches the cache service to "audio_cache.dat" and then merges
     * "Audio337028_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337028_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; it is started for a paused
     * list and stopBlink ends it with the time shown.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms while the service plays; it stops on its own once playback stops or onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Non-null only between onStart and onStop; the null checks in onStart rely on onStop
     * resetting them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ignores every broadcast unless the service plays this activity's list. STATE_CHANGED updates
     * buttons, blink and title for the new state and redraws the list; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName =
                        intent.getStringExtra("com.mivorio.dev725318.app789114.extra.STATE");
                intent.getIntExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for a name that is not a PlayerState.
                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(playerStateName);
                switch(playerState) {
                    // Preparing already shows the pause button and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped blanks a real title but leaves the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev725318.app789114.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev725318.app789114.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while stopped is blanked if a
                // real title was showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev725318.app789114.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * to the service and refresh the adapter and indicators; LOADED also saves it back and
     * refreshes the player UI. NOT_LOADED falls back to expansion, and the spinner stops after an
     * expansion or an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: true when the service has no list or its
                // list isSameAs the old one, false with no service. Example: a bound service with
                // no list gives true, so the new list is handed over below.
                final boolean playlistMatches =
                        audioService != null ?
                            (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) : true)
                                    : false;
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist loadedPlaylist = Audio337028_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The activity's field already holds the new list when this runs, which
                    // syncServicePlaylist relies on.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with the modes just applied, is saved again to the same
                    // file.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean playlistMatches =
                        audioService != null ?
                            (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist) : true)
                                    : false;
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist expandedPlaylist = Audio337028_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev725318.app789114.Audio337028.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service the new playlist; if the service already held a different list for the
     * same tracks, the new list takes over its index and player state. Returns early, without
     * handing the list over, when the service's list does not match the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            final Playlist servicePlaylist = audioService.getPlaylist();

            // Both callers assign playlist to the new list first, so matches(playlist) compares
            // the service list against the new one.
            if (servicePlaylist != null) {
                Playlist.trace();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // A service list whose index no longer points at the track being played cannot
                    // be trusted; the index is then looked up by item, then by URI, and -1 is kept
                    // when neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, whether or not it
                // matched.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service list the new list is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base class not to apply custom window colors on this screen.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base class this is not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Tells the base class to show the toolbar.
        return true;
    }

    /**
     * Does nothing, and since the base method is not called, no base-class action runs when the
     * user leaves.
     */
    @Override
    protected void onUserLeaveHint() {}
}
