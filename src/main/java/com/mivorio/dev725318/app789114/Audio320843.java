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
 * Acts as its own button click listener and as both row listeners of the PlaylistAdapter;
 * refreshPlaylistAdapter passes this activity three times to the adapter constructor, so row taps
 * arrive in onItemClick and row context menus are built in onCreateItemMenu.
 */
public class Audio320843 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateItemMenuListener {
    private static boolean enabled = true;
    private static MivorioActivity.Reachability reachability = new MivorioActivity.Reachability();

    /**
     * Background color for the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady; it keeps its default of zero until a swatch with a color other than -1
     * arrives.
     */
    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and put back on the
     * title in onCreate, and several checks compare it with the no_track string to tell an idle
     * title from real track text.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheConnection and null while no cache service is bound; the context-menu
     * handlers test it and, when it is null, send the same request as an intent that starts
     * AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStateTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;
    /**
     * Index into ColorResolver's themes, -1 until resolved in onCreate; both share actions use its
     * label as fallback text when no track detail exists.
     */
    int themeIndex = -1;
    /**
     * State of the track info dialog. These fields survive recreation through the saved bundle and
     * are copied into trackInfoView by fillTrackInfoView whenever dialog 2 is prepared, so they
     * must be filled before showDialog(2).
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is set before
     * showDialog(3), cleared when the fetch finishes, fails or is cancelled, and saved as a
     * parcelable so onCreate knows a fetch was underway.
     */
    AudioItem pendingTrack;
    /**
     * Fetch task for pendingTrack; it is cancelled and cleared in onDestroy and when the progress
     * dialog is cancelled, and cleared when a file fetch completes.
     */
    PendingTask metadataTask;
    /**
     * URI of the last live stream whose statistics request failed; isNewHtml lets onPrepareDialog
     * skip a repeat request for that same URI. Being volatile, a write from a task callback on any
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that goes through the playlist manager; it
     * decides between building the list in place and loading or expanding it, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean restorePending;
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then starts it. It is saved with the instance state so a pending spinner survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null, so the spinner methods do nothing visible.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; both dialog buttons clear it,
     * fillTrackInfoView only runs while it is set, and onCreate uses it to pick a zero max age
     * when loading the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest pendingCacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Permission flow state: the context-menu group (1 ringtone, 2 notification, 3 alarm) and list
     * position waiting on a permission answer. A value of -1 in either means nothing is pending;
     * each end of the flow, granted, denied or dismissed, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated taps on the indicators replace its text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Default tint for the controls until applyThemeColors replaces it; secondaryColor starts out
     * the same and then follows primaryColor or the theme's secondary color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected. bindingInProgress turns true just before
     * bindService and is cleared only in onStop; together they keep onStart from binding twice and
     * let onStop unbind whenever a bind was requested, even before the connection arrived.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Blink phase for the current-time label. Each blink tick shows the label when this is true
     * and hides it when false, then flips it, so starting from false the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs there; the fetch callbacks use it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 when absent. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, and set back to -1 afterwards so the same
     * request cannot start playback twice.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        return reachability.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320843_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the controls, restores track-info and menu state from the bundle, then gets the
     * playlist in one of three ways: built at once from the resource arrays, loaded through the
     * playlist manager, or left to arrive from a manager that is already busy. Binding to the
     * player happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; the same manager instance is used to
        // register and unregister all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio320843_activity_title);

        // Set up the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout's root already has instead of
            // replacing it, so later lookups by that id reach the inflated controls.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonVisible toggles
        // them often; it repeats the lookup if these are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorResolver.getColorIndex(this);
        }

        boolean restoringTrackInfo;

        // A saved bundle means recreation. restoringTrackInfo becomes true if the dialog was
        // showing or a fetch was pending, which later selects a zero max age for the playlist
        // load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown right away, before the player service is bound, so the
            // screen does not flash the idle text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; the index is acted on once the service is bound and
            // a playlist exists.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;

        // Unless the playlist manager is already loading or expanding, the playlist is built or
        // loaded here. Otherwise the manager's broadcasts will deliver it.
        if (!Audio320843_PlaylistManager.isLoadingOrExpanding(this)) {
            // Which branch applies depends only on the track type and file arrays; when
            // isExpandable reports false the list is built synchronously and shown at once, with
            // no broadcast involved.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320843_track_types,
                    R.array
                            .Audio320843_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh menu action, which runs expandPlaylist
                // again on demand.
                needRefreshAction = true;

                // Try to load playlist
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ?
                        86400000L : 0L;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; the max age is that day in a
                // normal start and zero when track info was showing or being fetched before
                // recreation.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // This id is the same one expandPlaylist uses, so the playlist built either way
                // counts as the same one (isSameAs compares ids).
                playlistBuilder.id = "Audio320843/playlist_789114_725318_320843";

                playlistBuilder
                        .addTracks(this,
                                R.array.Audio320843_track_files,
                                R.array.Audio320843_track_titles,
                                R.array.Audio320843_track_descriptions,
                                R.array.Audio320843_track_types);
                // The modes come from the named preferences, so a freshly built playlist starts
                // with the user's last shuffle and repeat choice.
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // On a fresh instance audioService is still null here, so refreshPlaylistAdapter
                // only installs the adapter and restores the scroll position; playback decisions
                // wait for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {

            // With the manager busy and no bundle, expandability is computed here only to decide
            // whether the refresh action appears; the playlist itself comes from the manager's
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320843_track_types,
                        R.array
                                .Audio320843_track_files);
            }

            // A running expansion shows the spinner; if the options menu does not exist yet,
            // startRefreshSpinner only records the request for onCreateOptionsMenu.
            if (Audio320843_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume Controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Find our rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme rather than from an
        // override.
        applyThemeColors(-1);
    }

    /**
     * Tints play, pause, previous, next and the title and time labels with primaryColor, and the
     * shuffle and repeat indicators with secondaryColor. An overrideColor of -1 takes the toolbar
     * theme's primary color when the theme attribute resolves; opaque white, whose int value is
     * also -1, therefore takes that same theme path.
     */
    private void applyThemeColors(int overrideColor) {

        if (overrideColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this,
                        toolbarThemeResId));
            }
        } else {
            primaryColor = overrideColor;
        }

        // The secondary color starts equal to the primary one and is replaced only when the
        // toolbar theme attribute resolves to a resource, so without a theme both indicators share
        // the primary tint.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils
                    .createThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A selectionColor of -1 leaves the controls background unchanged; the text override is passed
     * on to applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int selectionColor, int overrideTextColor) {
        if (selectionColor != -1) {
            toolbarColor = selectionColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(overrideTextColor);
    }

    /**
     * Returns "audio_event": the lower-cased activity type followed by a fixed suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService and registers the three local receivers each time the activity becomes
     * visible; onStop undoes each step and nulls the receivers, and the null checks keep a
     * repeated onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The START intent carries a player type of 0; BIND_AUTO_CREATE creates the service if
            // it is not running, and playerConnection fills audioService once the bind completes.
            Intent playerIntent = new Intent("com.mivorio.dev725318.app789114.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which drops each one unless the service is playing this
            // activity's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev725318.app789114.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null here, so this shows the idle state;
        // onServiceConnected calls it again once the service is available.
        updatePlayerUi();
    }

    /**
     * When the activity returns from the stopped state, an expandable playlist is refreshed from
     * the manager's status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day
     * max age, and any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio320843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and player state in the activity preferences so
        // refreshPlaylistAdapter can scroll back after recreation or reload.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases what onStart acquired: saves the playlist, cancels the cache task, unbinds the
     * player, unregisters the receivers, then drops cached views and collapses the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is still saving or expanding. Saving then
        // could overwrite the file it is working on.
        if (playlistExpandable && !Audio320843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when only bindingInProgress is set, because bindService was
        // already called; both flags are cleared so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar ends progressUpdater, which only reschedules itself while seekBar is
        // non-null; titleView is looked up again by the next setTrackTitle and updatePlayerUi
        // finds the seek bar again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and pendingTrack cleared so no fetch stays tied to this
        // instance, and audioService is dropped so the destroyed activity keeps no reference to
        // the service.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Notes that the activity is being recreated for a configuration change.
     *
     * @return the custom non-configuration state
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Make sure to call the super method so that the states of our views are saved
        super.onSaveInstanceState(outState);
        // pendingTrack is written only when non-null; onCreate reads a missing key back as null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Callbacks for service binding, passed to bindService().
     */

    private ServiceConnection playerConnection = new ServiceConnection() {

        // When the player binds, the activity adopts or hands over a playlist: a service with an
        // empty or missing playlist receives this one, a service already holding an equal playlist
        // (by isSameAs) lends its instance so both share one object, and any other playlist in the
        // service is left alone. Any auto-play or restore request is then acted on.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield nothing, which is why audioService is tested for null before
            // each use below.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, buttons and title as soon as the service is known, before
            // any playlist handover.
            updatePlayerUi();

            // When reconnecting to a paused player of this playlist, the time display blinks to
            // show the pause.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Nothing is handed over while the playlist is still null, for example when the
            // manager is still loading; PlaylistManagerReceiver syncs the service through
            // syncServicePlaylist once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The service already plays this playlist, so use its instance
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An auto-play index wins over a pending restore, and both are cleared so
                // refreshPlaylistAdapter does not repeat the request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }

            updatePlayerUiAfterBind();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Once the cache service binds, switchCache is called before loadAndMerge, so the
            // entries from this activity's cache file are merged after the cache selection is
            // made.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");

            cacheService.loadAndMerge("Audio320843_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A queued cache request is dropped together with the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * The runnable handed to BlinkHelper toggles the current-time label; it does nothing until
     * setCurrentTime has looked the label up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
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
     * Refreshes the seek bar and elapsed time once a second: it reads the service position, shows
     * "0:00" when the position is -1, and posts itself again on the seek bar only while the
     * service is playing. The chain ends when playback stops or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    // Reschedule the update while the service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the playlist file. The builder set as current playlist supplies the id and
     * modes. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320843_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio320843/playlist_789114_725318_320843";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The builder's playlist is handed to the manager before startService, so it is already in
        // place when the EXPAND intent is handled.
        Audio320843_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids travel in the intent, not the array contents; they are the same four arrays
        // that onCreate passes to addTracks when it builds the list itself.
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320843_track_files);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320843_track_titles);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320843_track_descriptions);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array
                        .Audio320843_track_types);

        intent.putExtra(
                "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                "Audio320843_playlist.json");

        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts right away; a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING status, stops it.
        startRefreshSpinner();
    }

    /**
     * Shows the playlist, creating the adapter on first use and swapping its playlist afterwards,
     * then scrolls to the position savePlaybackState stored under "listIndex" (0 when none). With
     * a bound service it then acts on an auto-play index or a pending restore.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320843));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int scrollPosition = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Both are needed to decide on playback; without them the auto-play index stays set for
        // onServiceConnected to use.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
            // !isCurrentPlaylist). A stopped service always starts this playback. A paused one does
            // only when it holds a different playlist, so running playback is not cut off.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            // The index is cleared even when the check above declines to play, so a service paused
            // on this same playlist keeps its place and the request is not retried.
            autoPlayTrack = -1;
        } else {
            // A restore plays the first track under the same rule as auto-play: only a stopped
            // service, or one paused on another playlist.
            if (!restorePending) {
                return;
            }
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(0);
            }
        }
        restorePending = false;
    }

    /**
     * Called when the user taps on an item in the list
     *
     * @param position Position of the item in the list
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position current in the playlist, then starts it through the service's play action
     * with the index as extra. The index changes even when the adapter has no item there or no
     * service is bound; in those cases nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // Only start the player service if the item exists
        if (item == null || audioService == null) {
            return;
        }

        // The service gets this playlist before the play intent, so the index sent as TRACK_INDEX
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent playerIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

        playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", position);
        startService(playerIntent);
        // Clearing titleView makes updatePlayerUi treat the shown title as stale and take the
        // now-playing text from the service.
        titleView = null;

        // Without a bound service the same play intent is used for binding; the UI refresh then
        // happens in onServiceConnected instead of here.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
     * the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev725318.app789114.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference; a null or empty message shows no toast. commit writes the value to disk before
     * returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist first; when the service holds the very same instance, as after
     * onServiceConnected adopts it, that first step has already reordered the service's list too.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode, String message) {
        // Update the current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the player service's playlist
        Playlist globalPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (globalPlaylist != null) {
            globalPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled unless it already has this playlist's order, or
            // always when this activity has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !globalPlaylist.hasSameOrder(playlist) : true)) {
                globalPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored; a name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the list scroll position and, when a playlist exists, its player state name and
     * current index to the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Take first completely visible item and save it
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
        // list; 0 is stored instead so the later scrollToPosition starts at the top.
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    String stateString = playlist.playerState.name();
                    editor.putString("playerState", stateString);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* OPTIONS MENU */

    /**
     * Creates the options menu.
     *
     * @param menu An system-supplied options menu to be built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu true, share is promoted to the action bar with its icon; otherwise the
        // item is removed from the menu.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshMenuItem so the spinner can be expanded and collapsed
        // later, and a spinner requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked radio items follow the stored modes even
        // after changes made through the indicator buttons. SEQUENTIAL checks shuffle off and any
        // other mode checks on; repeat modes other than ONE_TRACK and ALL_TRACKS check off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                int radioId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(radioId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int radioId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(radioId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user selects an item in the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays false for the shuffle items, and for the repeat items while there is no
        // playlist, so those selections also reach the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position and expand the playlist again
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // The share text comes from the first available source: the service's now-playing
                // text (unless it is the no_track string) plus the URI of a remote current item,
                // else the playlist's current item; when both give nothing, the theme label fills
                // the listening_to string.
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to,
                                text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorResolver.getLabel(this, themeIndex));
                }

                // Then do the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop uses the bound service's own stop action and class, so the intent
                    // reaches the running player.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound and its playlist is the same as this one by isSameAs. It
     * gates every broadcast in AudioServiceReceiver, the seek bar, the play/pause swap and whether
     * skip buttons go through the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /* CONTEXT MENU */

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // Create a context menu that has options for the selected item
        if (playlist != null && playlist.isValidIndex(position)) {
            // Group 6, track info, needs an item to describe, so it is added only when getItem
            // returns one; otherwise the header falls back to a generic title while the other
            // actions are still offered.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string
                        .audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // The group ID selects the action, the item ID is the index of the selected item.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    /**
     * Responds to a user selection from the context menu.
     *
     * @param item The item selected
     * @return true if the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups 1 to 4 and 6 are added in onCreateItemMenu. Groups 11 to 19 are handled here too,
        // and they use the same rule that the item ID is the list position.
        boolean result = true;
        // The item id is the row position chosen when the menu was built; an id of -1 is passed to
        // the superclass unchanged.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs two grants in turn: write-settings first, through the system
            // settings screen, then storage. With write-settings granted the chain goes straight
            // to the storage step; otherwise requestSettingsPermission opens settings and
            // onActivityResult resumes the chain.
            case 1:
                if (ringtoneAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Sharing needs no permission: the row's item becomes listening_to text,
                    // falling back to the theme label, and goes out with ACTION_SEND; a missing
                    // item or playlist shows an error toast instead.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string
                                                .listening_to,
                                        ColorResolver.getLabel(this, themeIndex));
                            }
                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Show the track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The isLiveStream() result is not used here. onPrepareDialog checks it
                        // again when dialog 3 is prepared.
                        audioItem.trackType.isLiveStream();
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch; with it null the dialog is removed again
                        // straight away.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // This is a request to explicitly download the item and trigger playback
                // as soon as the download is complete.
                if (playlist != null) {
                    AudioItem itemEntity = playlist.getItem(position);
                    // Only downloadable items that are not live streams are downloaded; any other
                    // item is ignored without a message.
                    if (itemEntity != null && itemEntity.isDownloadable() &&
                            !itemEntity.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // system treats PendingIntents that differ only in extras as the same, so
                        // reusing a code could hand back an earlier intent carrying another
                        // track's index.
                        int requestCode = IdGenerator.nextId();
                        String title = itemEntity.title;

                        Intent playerIntent = new Intent("com.mivorio.dev725318.app789114.audio.action.PLAY",
                                null, this, AudioService.class);

                        playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio320843_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.TITLE", title);
                        }
                        // Besides the track index, the play intent carries the playlist id, the
                        // manager's action prefix and a pending intent that loads this playlist
                        // file through the manager, so the player intent describes the playlist
                        // and not only the position.
                        Intent loadIntent = Audio320843_PlaylistManager.createLoadIntent(
                                this, "Audio320843_playlist.json");
                        playerIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestCode, playerIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service gets the download directly; otherwise the same
                            // request travels as a DOWNLOAD intent that starts AudioCacheService
                            // with the URI, the autoplay flag and the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(
                                        itemEntity.uri, false, true, pendingPlayIntent);
                            } else {
                                // Queue it up for later
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI",
                                        itemEntity.uri);
                                downloadIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                // This is a request to download the item in the background.
                if (playlist != null) {
                    AudioItem itemEntity = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped silently; the background
                    // download carries no autoplay intent.
                    if (itemEntity != null && itemEntity.isDownloadable() &&
                            !itemEntity.trackType.isLiveStream()) {
                        // Request a background download
                        if (cacheService != null) {
                            cacheService.requestDownload(itemEntity.uri);
                        } else {
                            // Queue it up for later
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI",
                                    itemEntity.uri);
                            downloadIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem itemEntity = playlist.getItem(position);
                    if (itemEntity != null) {
                        cacheService.cancelDownload(itemEntity.uri);
                    }
                }
                break;

            case 14:
                // This is a request to explicitly play the item
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                // This is a request to explicitly play the item
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // This is a request to explicitly pause the item
                if (audioService != null && playlist != null && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // This is a request to explicitly stop the item
                if (audioService != null && playlist != null && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                // This is a request to explicitly restart the item
                boolean restarted = false;
                // Restarting the current track seeks the service to 0 and resets the cache's
                // stored progress; for any other row only the stored progress for its URI is
                // reset, which needs a bound cache service. The rows are redrawn only when one of
                // these happened.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // This is a request to explicitly remove the item from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion is sent as a DELETE intent
                        // that starts AudioCacheService with the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            // Queue it up for later
                            Intent deleteIntent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Records the pending request, then either applies the sound at once when
     * WRITE_EXTERNAL_STORAGE is already granted, or asks for it. When the system says a rationale
     * is due, a dialog explains first and only its OK button sends the request; Cancel or
     * dismissing clears the pending state.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(
                                R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The lambda reads pendingRequestCode at tap time; it holds
                                    // the same code as the parameter unless another request
                                    // replaced it meanwhile.
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                            }
                        },
                        dialog -> {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        });
            } else {

                // The answer arrives in onRequestPermissionsResult under requestCode, where it is
                // matched against 1, 2 and 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already granted: codes 1 to 3 map to the ringtone, notification and alarm types, and
            // the pending state is cleared at once because no callback will follow.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument; back
        // presses and outside taps go to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the sound for pendingItemIndex when the first permission in the result was granted;
     * a denied or empty result does nothing. The pending state is cleared afterwards for every
     * request code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why write-settings is needed, then opens the system screen for this package with
     * request code 50, which onActivityResult handles. The pending code and position are kept
     * across that screen so the chain can resume.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(
                        R.string
                                .write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(
                                    Uri.parse("package:com.mivorio.dev725318.app789114"));
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                    }
                },
                dialog -> {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                });
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // Settings.System.canWrite exists only from API 23; earlier versions are treated as
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Call Android M (Api level 23) or above methods
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Ends the fetch state and, on the main thread, fills the track info fields for item and shows
     * dialog 2 in place of progress dialog 3. A TrackInfo other than none() adds the song title
     * under the item title and a block of listener and bitrate lines; otherwise only the item
     * title is used. Artist, album and year are blanked in both cases.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingTrack = null;
        // Update UI on main thread
        if (handler != null) handler.post(() -> {
            removeDialog(3);
            // trackInfo is compared with TrackInfo.none() by reference, not with equals.
            if (trackInfo != null && trackInfo != TrackInfo.none()) {
                String lineSeparator = System.getProperty("line.separator");

                if (trackInfo.getSongTitle().length() > 0) {
                    // For example, item title "Radio" and song "Tune" give "Radio", two line
                    // separators, then "Tune".
                    trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }

                // Any non-zero status counts as online.
                String qualifier = getString(trackInfo.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline);

                // Each statistic comes from its own format string; current and unique listeners
                // share one, the others take one value each, and the lines are joined by the
                // platform line separator.
                trackInfoShoutcast = qualifier + lineSeparator +
                        getString(
                                R.string
                                        .metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) +
                        lineSeparator +
                        getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) +
                        lineSeparator +
                        getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners) +
                        lineSeparator +
                        getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate);
            } else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            // Ensure that we are back at the top when the dialog opens
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showDialog(2) creates the dialog on first use and onPrepareDialog copies the fields
            // into it on each show, so every field must be set before this call.
            showDialog(2);

            isNewHtml(item.uri);
        });
    }

    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Blanks the track info fields, so nothing of an earlier track survives.
     */
    static void resetTrackInfoState(Audio320843 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info view from the track info fields.
     */
    static void refreshTrackInfoViews(Audio320843 activity) {
        activity.fillTrackInfoView();
    }

    /**
     * Ends the "getting info" state, as showTrackInfo does; calling it twice does no harm.
     */
    static void prepareTrackInfoDialog(Audio320843 activity) {
        activity.metadataTask = null;
        activity.pendingTrack = null;
        activity.removeDialog(3);
    }

    /**
     * Managed dialogs are created once per id and kept, so anything that changes per show is
     * applied in onPrepareDialog. Id 2 inflates trackInfoView and keeps it in a field for
     * fillTrackInfoView and onSaveInstanceState; id 3 is an indeterminate progress dialog for the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(
                        R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, clears pendingTrack and
                // removes the dialog; with no fetch running it does nothing more.
                pDialog.setOnCancelListener(dialog2 -> {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // For id 2 the view is refilled from the fields while the dialog is meant to show. For id
        // 3 a fetch starts for pendingTrack: stream statistics for live streams, tags for assets
        // and other files; each path ends in showTrackInfo or its own main-thread post that shows
        // dialog 2.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                fillTrackInfoView();
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // A live stream whose URI matches lastBadHtml skips the network request and shows
                // the plain item info right away.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;

                        // Live streams: read the stream statistics
                        MetadataTask.MetadataTaskCallback callback = new MetadataTask.MetadataTaskCallback() {
                            @Override
                            public void onPostExecute(MetadataTask task, TrackInfo info) {
                                showTrackInfo(audioItem, info != null ? info : TrackInfo.none());
                            }

                            @Override
                            public void onError(String url) {
                                // Do not ask this stream for its statistics again
                                lastBadHtml = url;
                                showTrackInfo(audioItem, TrackInfo.none());
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo.none());
                    }
                } else {
                    pendingTrack = audioItem;

                    // Files: read the track's own tags
                    PendingTask.PendingTaskCallback callback = new PendingTask.PendingTaskCallback() {
                        @Override
                        public void onPostExecute(PendingTask task) {
                            // A file without tags (null) falls back to the playlist item itself,
                            // so the dialog still shows the item's own fields.
                            final TrackInfo tags = task.getTrackInfo();
                            // The task fields are cleared at once, so cancelling the progress
                            // dialog finds no task; the field updates and the dialog swap are
                            // posted to the main thread.
                            metadataTask = null;
                            pendingTrack = null;
                            // Update UI on main thread
                            if (handler != null) {
                                handler.post(() -> {
                                    removeDialog(3);
                                    if (tags != null) {
                                        trackInfoTitle = tags.getSongTitle();
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                    } else {
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = audioItem.album;
                                        trackInfoArtist = audioItem.artist;
                                        trackInfoYear = audioItem.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                });
                            }
                        }

                        @Override
                        public void onError(String url) {
                            showTrackInfo(audioItem, TrackInfo.none());
                        }
                    };

                    if (audioItem.isAsset()) {
                        // Local asset: read the file directly
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String fromUri = audioItem.uri;
                            String folder = playlist.folder;
                            // Assets may sit under the playlist's folder: folder "music" with uri
                            // "a.mp3" opens "music/a.mp3", while a null or empty folder opens the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;

                            // openFd throws an IOException when the asset cannot be opened, for
                            // instance if it does not exist; the fetch then ends with the plain
                            // item info.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (final IOException ex) {
                            ex.printStackTrace();

                            metadataTask = null;
                            pendingTrack = null;
                            // Update UI on main thread
                            if (handler != null) {
                                handler.post(() -> showTrackInfo(audioItem, TrackInfo.none()));
                            }
                        }
                    } else {
                        // Every other non-live item has its tags read from its URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Update UI on main thread
                if (handler != null) {
                    // With no pending item there is nothing to fetch, so removal of the dialog is
                    // posted and runs after the current show call.
                    handler.post(() -> removeDialog(3));
                }
            }
        }
    }

    /**
     * Puts the track info fields into the track-info view, when it exists. Each section is shown
     * only when its text is non-empty. Heading, divider line and text are hidden together, so an
     * empty section leaves no gap.
     */
    private void fillTrackInfoView() {
        if (trackInfoView == null) {
            return;
        }

        View view;
        TextView textView;

        // Title
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                textView.setText(trackInfoTitle);
            } else {
                textView.setText(getString(R.string
                        .track_has_no_title));
            }
        }

        // Artist
        view = trackInfoView.findViewById(R.id.artist_heading);
        View view2 = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Album
        view = trackInfoView.findViewById(R.id.album_heading);
        view2 = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Year
        view = trackInfoView.findViewById(R.id.year_heading);
        view2 = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Shoutcast
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Description
        view = trackInfoView.findViewById(R.id
                .description_heading);
        view2 = trackInfoView.findViewById(R.id
                .description_line);
        textView = (TextView) trackInfoView.findViewById(R.id
                .description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
                view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The scroll restore is posted so it runs after layout, when the scroll view knows
                // its content height; it happens only when the description section is shown.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
                }
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (view2 != null) {
                view2.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If the permission was granted there and a
        // request is still pending, the chain moves on to the storage step; otherwise the pending
        // state is cleared. Every result is also passed to the superclass.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a phone unless the device says PHONE_TYPE_NONE; a null TelephonyManager also counts
     * as a phone.
     */
    private boolean hasPhoneService() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for the ringtone type a phone; the first failure shows its toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string
                                        .unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string
                                        .unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string
                            .unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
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
     * Builds "listening to" text from the title plus any album, artist and year, in that order and
     * separated by commas. For example, title "Song", album "A" and year "2001" with no artist
     * give "Song (A, 2001)". A shareable URI is added after a space. Without a title, the bare URI
     * is used. A null item, or one with neither title nor URI, gives an empty text.
     */
    private String getListeningToText(AudioItem item) {
        String trackDetail = "";
        if (item != null) {
            String s = "";
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                // For a remote item the URI follows after a space; title "Song", artist "B" and
                // year "1999" with no album give "Song (B, 1999)" and then the URI.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

                trackDetail = s;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDetail = uri;
                }
            }
        }

        // The detail is wrapped in the listening_to string; an empty detail yields an empty
        // string, which both share actions replace with the theme label.
        return trackDetail.length() > 0 ? getString(R.string.listening_to, trackDetail) : "";
    }

    /**
     * Handles presses on the music control buttons
     *
     * @param v A view.
     */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts its current index, or index 0 with a
        // null playlist. Previous and next go through the service only when it plays this
        // playlist; otherwise they move the local current index and redraw the rows, so nothing
        // starts playing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step announced by a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; before the menu is built it only
     * sets startProgressWhenReady, which onCreateOptionsMenu checks.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared in both cases, so a spinner requested before the menu existed does
        // not start once the menu is built.
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and brings every control in line with the service. When the
     * service is missing or plays another playlist, everything shows idle: disabled bar, "0:00"
     * times, no_track title, no blink. Otherwise the bar's maximum is the duration, the position
     * and times come from the service, and progressUpdater starts if playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet: no looked-up title view, no text, or the no_track placeholder; a title
                    // set by a broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    ms = audioService.getDuration();
                    if (ms != -1) {
                        setTotalTime(TimeFormatter.format(ms));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging moves the service only when it plays this playlist, yet the time label
                // follows the drag either way; setProgress calls from code pass fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                setPlayButtonVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the playlist file, passing maxAgeMillis as its max age extra; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.action.LOAD", null,
                this, Audio320843_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                "Audio320843_playlist.json");

        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.action.SAVE", null,
                this, Audio320843_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
                "Audio320843_playlist.json");

        // This activity's playlist is placed in the manager before the SAVE intent is started, the
        // same order expandPlaylist uses with its builder's playlist.
        Audio320843_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play otherwise. For example a Preparing broadcast passes true, so pause
     * shows while the track loads.
     */
    private void setPlayButtonVisible(boolean playing) {
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with primaryColor; SEQUENTIAL, and any
     * other mode through default, sets the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon in secondaryColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS back to the repeat icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R
                            .drawable
                            .ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        // The label is looked up once and cached; a missing view makes the call do nothing.
        // setCurrentTime below follows the same pattern.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept so it can be restored with the instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blink and makes the time visible again, so it shows steadily. Nothing happens
     * until the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reuses the cached seek bar or looks it up, then zeroes it and the current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gives newPlaylist to the service, carrying over the service's current track and player state
     * when the service held a different instance of the same playlist. If it holds an unrelated
     * playlist, nothing changes and the service keeps its own. With no service playlist,
     * newPlaylist is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // matches is compared with the old field playlist, which callers have often
                // already replaced with newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Transfer the service's current index to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is taken from the service so the adopted list reports the same
                // playback state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * BroadcastReceiver for notifications raised by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * BroadcastReceiver that listens for Intent notifications raised by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The Player service is raising a broadcast message.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // The message concerns a playlist other than ours
                return;
            }
            if ("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService is reporting a state change.
                String stateName = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.STATE");
                intent.getIntExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state name and
                // IllegalArgumentException for an unknown one, so the STATE extra must hold a
                // PlayerState constant name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState) {
                    // Preparing takes the title from the service, shows pause, stops the blink and
                    // zeroes the progress.
                    case Preparing:
                        // The player has been requested to start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Stopped zeroes the progress, shows play and clears the title only when it
                    // holds real text, so the no_track placeholder stays.
                    case Stopped:
                        // The player has stopped and cannot be resumed.
                        resetSeekBar();

                        setPlayButtonVisible(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string
                                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // The player has started playing.
                        updatePlayerUi();
                        setPlayButtonVisible(true);

                        resetBlink();
                        break;

                    // Paused shows play and blinks the elapsed time until playing resumes or
                    // resetBlink stops it.
                    case Paused:
                        // The player has been halted on the same track and can be resumed.
                        setPlayButtonVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Trigger the list to redraw itself
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the rows, after the controls above have been updated.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar.
                if (seekBar != null) {
                    // The position is shown in both the bar and the label, formatted the same way
                    // as in progressUpdater.
                    int position = intent.getIntExtra("com.mivorio.dev725318.app789114.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // If we are already stopped, we don't want any late arrivals coming in.
                    if (Audio320843.this.statusText != null &&
                            !Audio320843.this.statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                // Update the displayed text
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev725318.app789114.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message, when present, replaces the title.
                // TRACK_CHANGED and any other action change nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev725318.app789114.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager and updates the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlistMatches is computed before playlist is replaced, so it tells whether the
                // service held the old list or none. The stored modes are read here too and
                // override those in the loaded file.
                boolean playlistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320843_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Override settings.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // After adoption the list is synced to the service, shown, its indicators
                    // refreshed, saved back, handed to the service again if it matched, and the
                    // controls refreshed; a service paused on this list restarts the blink.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updatePlayerUiAfterBind();

                    // Save the playlist and update the player service if it was already playing
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no playlist was loaded, a full expansion from the
                // resource arrays follows.
                expandPlaylist();
            } else if ("com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                // The same steps as a load, except that nothing is saved here, and the spinner
                // stops even when the manager returned no playlist.
                Playlist expandedPlaylist = Audio320843_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Override settings.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updatePlayerUiAfterBind();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev725318.app789114.Audio320843.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // other errors leave it, and valueOf throws on a name that is not a constant.
                // PLAYLIST_SAVED is handled by no branch.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the disk and the
     * player. Saved entries whose file is gone, or any saved entry while offline caching is off,
     * lose the saved mark; DOWNLOADED entries become saved or drop to NONE. It returns whether
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheStateTask
            extends AsyncTask {
        Audio320843 activity;

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean success = (Boolean) arg;
            // The result is the boolean from doInBackground; a cancelled task or a missing list
            // view redraws nothing.
            if (!isCancelled() && success && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean offlineEnabled = CacheSettings.isEnabled();
                boolean automaticDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is checked against
                    // AudioItem.none() rather than against a playing item.
                    AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each step, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                // For example, offline caching enabled with the file present keeps
                                // a saved entry; a missing file or disabled offline caching clears
                                // its saved mark.
                                if (!(offlineEnabled &&
                                        isCacheFilePresent(activity, uri, cacheItem.fileName))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (offlineEnabled &&
                                        isCacheFilePresent(activity, uri, cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With automatic download on, QUEUED downloadable non-live items are
                            // requested; a PLAYING or STREAMING entry on any item that is not the
                            // service's current one is reset to STOPPED.
                            if (automaticDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!match || !isCurrent)) {
                                // Stop in case it got stuck
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its entry as it is.
                        if (match && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded entries are reconciled;
                    // playback states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                if (offlineEnabled &&
                                        isCacheFilePresent(activity, uri, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (offlineEnabled &&
                                        isCacheFilePresent(activity, uri, cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when a cache service is bound, the cached file name is non-empty and the path the
     * service gives for uri exists. A null or empty name or path counts as absent.
     */
    private static boolean isCacheFilePresent(Audio320843 activity, String uri, String fileName) {
        boolean present = false;
        if (activity.cacheService != null) {
            if (fileName != null) {
                if (fileName.length() > 0) {
                    String path = activity.cacheService.getPath(uri);
                    present = path != null && path.length() > 0 && (new File(path)).exists();
                }
            }
        }

        return present;
    }

    /**
     * Shows the stored shuffle and repeat modes on the indicators; it runs after binding and after
     * a playlist is loaded or expanded.
     */
    private void updatePlayerUiAfterBind() {

        // Update the shuffle mode and repeat mode indicators
        this.updateShuffleIndicator(
                this.getShuffleMode());
        this.updateRepeatIndicator(
                this.getRepeatMode());
    }
}
