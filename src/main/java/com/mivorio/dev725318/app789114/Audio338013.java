/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives a bound AudioService
 * to play it. onCreate builds the playlist at once from four parallel resource arrays or, when it
 * is expandable, asks the playlist manager service to load or expand it; PlaylistManagerReceiver
 * then takes the result from the manager's shared slot and passes it to the player service.
 * onStart binds the service and registers three local receivers, and onStop undoes both and saves
 * the playlist. Player broadcasts drive the seek bar, title and buttons, while menus set persisted
 * shuffle and repeat modes, fetch track info, set ringtones behind permission prompts, share and
 * manage downloads.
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row menus, so refreshAdapter passes this three times when it creates the PlaylistAdapter. Most
 * state lives in instance fields declared further down and is shared between the lifecycle
 * callbacks, the receivers and the service connection callbacks.
 */
public class Audio338013 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateItemMenuListener {

    private static boolean featureEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * the current activity and the fixed key "material".
     */
    private static MivorioActivity.Reachability parentChecker = new MivorioActivity.Reachability();
    /**
     * Last background colour from onToolbarSwatchReady other than -1; until one arrives it keeps
     * the int default of 0.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio338013_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and super is not called, so whatever the superclass does with this hint
     * does not happen for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers and onStop unregisters every local receiver through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio338013_activity_title);

        // Becomes true when the restored state shows the track info dialog open or a fetch
        // pending; it only feeds the maxAge choice below.
        boolean gettingTrackInfo = false;

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout. The later lookups of
            // R.id.music_controls rely on this.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached in fields; setPlayButtonVisibility uses the
        // same fields and looks them up again only while they are null.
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

        // Each remaining control is optional: a layout without it simply gets no listener, and
        // applyToolbarColors and the indicator updates make the same null checks.
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it need not
        // request a full layout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the index as not yet computed, so it is fetched once per instance and then
        // reused by the share fallbacks.
        if (fallbackColorIndex == -1) {
            fallbackColorIndex = ColorResolver.getColorIndex(this);
        }

        // Restores what onSaveInstanceState wrote; each key here must match the one used there,
        // including "LastBad7Html" and the "GettingTrackInfo" key that holds the parcelled pending
        // item.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled pending item means a track info fetch was running when the old instance
            // went away, so it counts as getting track info for the maxAge choice.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushing the restored text through setTrackTitle both shows it and puts it back into
            // statusText, so the title survives a recreate.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value of 0 or more is consumed and reset by
            // refreshAdapter or onServiceConnected, whichever runs with both a playlist and a
            // bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will reach the receiver registered in onStart.
        if (!Audio338013_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is filled asynchronously by the manager service, so playlist
            // stays null until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives; otherwise it is built
            // here and the adapter gets it at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio338013_track_types, R.array.Audio338013_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // The manager receives maxAge as its MAX_AGE_MILLISECS extra. A fresh start gives
                // 86400000 ms, which is 24 hours; a recreate while the info dialog was open or
                // being fetched gives 0.
                loadPlaylist(maxAge);
            } else {
                // The same folder string is used in startPlaylistExpand; onPrepareDialog joins
                // playlist.folder with each asset uri and setRingtone passes it to the ringtone
                // service, so both builders need to agree on it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio338013/playlist_789114_725318_338013";
                builder = builder.addTracks(this,
                        R.array.Audio338013_track_files,
                        R.array.Audio338013_track_titles,
                        R.array.Audio338013_track_descriptions,
                        R.array.Audio338013_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes stored in the getPrefs file are applied, so a new playlist starts in
                // the shuffle and repeat modes last chosen through setShuffleMode and
                // setRepeatMode.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Without saved state, playlistExpandable and needRefreshAction would keep their
            // default of false, so they are recomputed here; after a recreate the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio338013_track_types, R.array.Audio338013_track_files);
            }

            if (Audio338013_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, showRefreshIndicator only sets
                // startProgressWhenReady and onCreateOptionsMenu starts the indicator later.
                showRefreshIndicator();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground colour from the toolbar theme rather
        // than from a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Sets toolbarForeground and toolbarAccent and tints the control bar with them. colorPrimary
     * -1 means read the theme's primary colour; if the toolbar_theme attribute also resolves to 0,
     * the field's previous value stays. The accent derives from the foreground through the theme's
     * secondary colour, or equals the foreground without a theme. Play, pause, prev, next and the
     * time and title texts use the foreground; the shuffle and repeat indicators use the accent,
     * the same colour their off state gets in updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyToolbarColors(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarForeground = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarForeground = colorPrimary;
        }

        toolbarAccent = toolbarForeground;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarForeground);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarForeground);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarForeground);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarForeground);
        }
    }

    /**
     * A backColor of -1 leaves the control bar background untouched; foreColor goes straight to
     * applyToolbarColors, so a foreColor of -1 again means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        // Apply backColor to #music_controls background
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreColor);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Writes into this activity's own preferences file from getPreferences, separate from the
     * getPrefs file used for modes: the first fully visible row, which refreshAdapter scrolls back
     * to, and, when a playlist exists, the player state name and current index. commit writes
     * synchronously on the calling thread. onPause and the refresh menu item call this.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list. The saved position
            // then falls back to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService because the connection callback arrives later;
        // together the two flags keep onStart from binding twice and tell onStop that there is
        // something to unbind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev725318.app789114.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button and the download-and-play intent
            // send.
            intent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so one start and stop pair registers each receiver
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.ERROR");

            // An intent with no categories still matches this filter, since matching only needs
            // the intent's categories to be a subset of the filter's.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service has not connected yet this shows the idle state; onServiceConnected calls
        // it again once audioService is set.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react here. The manager's saved status picks the step: EXPANDED
     * starts a fresh expansion, SAVED loads the saved file with an 86400000 ms maximum age, and
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio338013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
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

        // Saving here keeps the scroll position that refreshAdapter restores the next time the
        // adapter is set up.
        savePlaybackState();

        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * The order is: save the playlist, cancel the cache sync task, unbind the player service,
     * unregister the three receivers, drop the cached title and seek bar views and hide the
     * refresh indicator. onStart repeats the binding and registration, so broadcasts reach this
     * activity only between the two calls.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save starts only when the manager is neither loading, expanding nor saving;
            // savePlaylist puts playlist into the manager's shared slot, the same slot
            // startPlaylistExpand writes.
            if (!(Audio338013_PlaylistManager.isLoadingOrExpanding(this) || Audio338013_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared after unbinding so the next onStart binds again; audioService
        // itself is kept until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null titleView makes the next refreshPlaybackUi take the title from the service, and
        // setTrackTitle looks the view up again; seekBar is found again by refreshPlaybackUi.
        titleView = null;

        seekBar = null;
        // Besides collapsing the action view this clears startProgressWhenReady, so a pending
        // indicator start does not carry over into the next menu creation.
        hideRefreshIndicator();
    }

    /**
     * Cancels any running track info fetch before super and drops both the item it was for and the
     * service reference.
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

    /**
     * retaining is true from this call until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The written state pairs with the restore block in onCreate. pendingItem is stored only when
     * a fetch is running, so its presence alone signals that on restore. The scroll offset is read
     * from the live dialog view only while track info is showing and the view has a scrollview;
     * otherwise no value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks, carrying only folder, modes and ids,
     * through its static shared slot, then starts the EXPAND action with the four resource array
     * ids and the file name and asks for a save once done. The reply arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, which hides the indicator shown here.
     */
    private void startPlaylistExpand() {
        Intent expanderIntent = new Intent("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio338013_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio338013/playlist_789114_725318_338013";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        builder.activityClassName = this.getClass().getName();
        // The slot is filled before the service is started; PlaylistManagerReceiver reads the same
        // slot through getSharedPlaylist when the reply arrives.
        Audio338013_PlaylistManager.setSharedPlaylist(builder.build());
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338013_track_files);
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338013_track_titles);
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338013_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338013_track_types);
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME", "Audio338013_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * savePlaybackState stored. Autoplay requests are served only with both a playlist and a bound
     * service; otherwise they wait for onServiceConnected. A request plays only if the service is
     * stopped, or paused on another playlist, but it is cleared either way. Example: autoPlayTrack
     * 3 with a stopped service plays track 3 and resets it to -1; with the service paused on this
     * same playlist nothing plays and it still resets to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as context, row click listener and row menu listener,
            // together with the row layout for this playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338013));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no stored value the list starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is set before looking up the row. The service is then given this playlist
     * with start position 0 and auto-resume off. It binds if needed; otherwise the UI refreshes at
     * once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is stored even when the lookup below finds no item, so the current row can
            // move without playback starting.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter item only serves as a check that the row exists; the service is told the
        // index, not the item.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Passing this playlist on every call means the service is given this list even
                // when it held another one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Clearing titleView makes refreshPlaybackUi take the new title from the service
                // instead of keeping the old one.
                titleView = null;

                // A lost binding is re-established with the same intent; onServiceConnected then
                // refreshes the UI, so only the bound case refreshes here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * under "REPEAT_MODE" in the getPrefs file, where getRepeatMode reads it back. Menu items pass
     * a null message and get no toast; the repeat button passes one. Each step checks for null, so
     * this works before the service or playlist exist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reordered whenever SHUFFLE is chosen, even if it was already shuffled.
     * The service's playlist is reshuffled only if its order differs from the local one, or there
     * is no local playlist. When onServiceConnected has made both fields point to one object, the
     * first step already shuffled it and hasSameOrder decides about the second. The mode name is
     * stored under "PLAYLIST_MODE", the key getShuffleMode reads. Choosing SEQUENTIAL only changes
     * the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A named file opened with MODE_PRIVATE, separate from the activity's own getPreferences file
     * used by savePlaybackState; here it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev725318.app789114.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // getString returns the OFF name when nothing is stored, and valueOf either returns a
            // constant or throws IllegalArgumentException for an unknown name, so the fallback
            // chain below only runs when getPrefs gives null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                // Get the default from the playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get the current playlist-related data from the running service
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getRepeatMode: SEQUENTIAL is the stored default, and the fallbacks only run
            // when getPrefs gives null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                // Get the default from the playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get the current playlist-related data from the running service
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The share item is either forced into the action bar with its icon or removed. The refresh
     * item is kept only when needRefreshAction is set, and its reference is stored so
     * showRefreshIndicator and hideRefreshIndicator can reach it; a deferred indicator start
     * recorded in startProgressWhenReady is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            // Clearing the reference keeps show and hide from acting on an item that was removed
            // from this menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow
     * getShuffleMode and getRepeatMode. Any shuffle mode other than SEQUENTIAL checks the on
     * entry, and an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem indicatorItem;
        SubMenu indicatorSubMenu;

        indicatorItem = menu.findItem(R.id.shuffle_mode);
        if (indicatorItem != null) {
            indicatorSubMenu = indicatorItem.getSubMenu();
            if (indicatorSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = indicatorSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        indicatorItem = menu.findItem(R.id.repeat_mode);
        if (indicatorItem != null) {
            indicatorSubMenu = indicatorItem.getSubMenu();
            if (indicatorSubMenu != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = indicatorSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * processed decides whether super.onOptionsItemSelected also sees the item: it is called only
     * when processed is false. Repeat entries are handled only with a playlist and otherwise pass
     * to super. The shuffle entries change the mode and still leave processed false, so super runs
     * after them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can scroll back
                // to it once the expanded playlist arrives.
                savePlaybackState();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }
            case R.id.share: {
                String message = "";

                // The share text is taken from the live service when it is prepared. It falls back
                // to the local current item, then to a generic label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    // Example: now playing "Song" from a remote item with uri U gives the
                    // listening_to text for "Song", then a space and U appended after the
                    // formatted text.
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing else found, the message uses the label ColorResolver gives for
                // fallbackColorIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorResolver.getLabel(this, fallbackColorIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            default: {
                processed = false;
            }
        }

        // super only sees the item when processed is false.
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * False whenever the service or the local playlist is missing; receivers and controls use it
     * to act only when the service holds a playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Context menu group ids. They share one number space with the literal groups 1 to 4 used for
     * ringtone, notification, alarm and share in onCreateItemMenu and onContextItemSelected, so a
     * new value must differ from those. Only TRACK_INFO is added by onCreateItemMenu; the others
     * are handled in onContextItemSelected.
     */
    private static final int TRACK_INFO = 6;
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
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. A missing playlist or an invalid position produces no
     * entries. Without an item only the generic header is set and the info entry is left out. The
     * ringtone entry also needs isPhoneCapable.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            if (isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = false;
        // For context items the item id carries the track position and the group id carries the
        // action. The groups are 1 to 4, plus the constants above.
        final int index = menuItem.getItemId();

        if (index != -1) {
            processed = true;
            // Every known group counts as handled, even when its conditions stop it from acting;
            // only unknown groups fall through to super.
            int targetType = menuItem.getGroupId();

            switch (targetType) {
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.trackType.isLiveStream();
                            // Storing the item and opening the progress dialog starts the fetch:
                            // onPrepareDialog reads pendingItem and launches the matching task.
                            pendingItem = item;
                            showDialog(DIALOG_PROGRESS_FETCHING);
                        }
                    }
                    break;
                // Groups 1 to 3 differ only in the ringtone type. Without the write-settings
                // permission, which canWriteSettings always reports as held before Android M, the
                // settings screen is requested first and onActivityResult resumes with the
                // recorded type and index.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, index);
                        } else {
                            setRingtoneWithPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, index);
                        } else {
                            setRingtoneWithPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, index);
                        } else {
                            setRingtoneWithPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String message = describeItem(item);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorResolver.getLabel(this, fallbackColorIndex));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Only downloadable, non-live items can be downloaded. Playback starts through
                        // the pending intent once the download is ready, directly via the bound
                        // cache service or through a started service.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            // A fresh id as request code keeps each PendingIntent separate, since
                            // PendingIntents with the same request code and equal intents are
                            // shared by the system.
                            int notifyPlayReadyId = IdGenerator.nextId();
                            String title = item.title;
                            Intent enqueueIntent = new Intent("com.mivorio.dev725318.app789114.audio.action.PLAY", null, this, AudioService.class);

                            enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", index);
                            enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                            enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_ID", playlist.id);
                            enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_MANAGER_PREFIX", Audio338013_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.TITLE", title);
                            }
                            // The load intent is wrapped in its own PendingIntent and carried as
                            // an extra of the play intent.
                            Intent loadIntent = Audio338013_PlaylistManager.createLoadIntent(this, "Audio338013_playlist.json");

                            enqueueIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, notifyPlayReadyId, enqueueIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with the DOWNLOAD action and the uri,
                                // autoplay flag and play intent as extras.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same item filter as DOWNLOAD_AND_PLAY, but with no play intent and AUTOPLAY
                // false.
                case DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case PLAY: {
                    // PLAY and PLAY_FROM_START take the same path; playTrackAt always sets
                    // startPosition to 0.
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_FROM_START: {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PAUSE: {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service holds; startPosition 0 and auto-resume off are set before the intent
                    // is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // For the service's current item playback also seeks to 0; for any other row only
                // the stored progress is cleared, which needs the bound cache service. The list is
                // redrawn only when something changed.
                case RESET_PROGRESS: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Same bound-or-started pattern as DOWNLOAD, with the DELETE action.
                case DELETE_CACHE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    processed = false;
                    break;
            }
        }

        return processed || super.onContextItemSelected(menuItem);
    }

    private boolean retaining;
    /**
     * True when the track types call for expansion by the manager service; it gates the load in
     * onRestart and the save in onStop and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or onServiceConnected starts track 0 once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Records that showRefreshIndicator ran before the refresh menu item existed, so
     * onCreateOptionsMenu starts the indicator; kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; kept across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; it is null until the first
     * connection, which is why most uses check it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Only cacheConnection sets it; each use either checks it or falls back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private CacheRequest playlistLoader;
    /**
     * Track info fields: filled by showTrackInfo or the fetch callback in onPrepareDialog, read by
     * fillTrackInfoView and saved across recreation. An empty or null field hides its section in
     * the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should show; its OK button and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    int fallbackColorIndex = -1;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission, or
     * -1 when none; cleared after each grant, refusal or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The pending item passed when the Get Track Info dialog is used.
     */
    AudioItem pendingItem;
    /**
     * The running track info task; cancelled on destroy and when the progress dialog is cancelled.
     */
    PendingTask pendingTask;
    /**
     * isNewHtml is false for a uri equal to this, and onPrepareDialog then skips the metadata
     * fetch for that live stream; saved and restored across recreation.
     */
    volatile String lastBadHtml;

    /**
     * One toast reused by showToast, so each message goes through the same Toast object.
     */
    private Toast statusToast = null;
    /**
     * Both colours keep this initial value until the toolbar theme or a swatch supplies one.
     */
    private int toolbarForeground = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding covers the gap between
     * bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Switches for the item menu entries and the share action; all start true and nothing in this
     * class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the playlist
     * from the shared slot with the current modes, sync it with the service and refresh the list;
     * only the loaded case saves it straight away and may restart the paused blink, and only the
     * expanded case hides the refresh indicator. PLAYLIST_NOT_LOADED falls back to expanding from
     * resources, and ERROR hides the indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // local list; a service without a playlist counts as matching.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap too; when getPrefs gives null their fallback
                // uses the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio338013_PlaylistManager.getSharedPlaylist();

                if (receivedPlaylist != null) {
                    // A null slot leaves the current playlist untouched.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updatePlaylistFrom sees playlist already pointing to the new list, so its
                    // matches check compares the service with the new list.
                    updatePlaylistFrom(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once with the modes just applied.
                    savePlaylist();

                    // updatePlaylistFrom may already have given the service the new list; this
                    // repeats it when the earlier match held.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio338013_PlaylistManager.getSharedPlaylist();

                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFrom(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't care
            } else if ("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are dropped unless the service holds this playlist. STATE_CHANGED updates the
     * controls per state and then redraws every row; POSITION_CHANGED moves the seek bar when one
     * is cached; NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the
     * title's place.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.STATE");
                intent.getIntExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Stopped: {
                        // seekBar is nulled in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonVisibility(false);
                        stopBlink();
                        // Any shown text other than the no_track placeholder is cleared on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        setPlayButtonVisibility(false);
                        if (blinkHelper != null) {
                            // The current time blinks while paused; stopBlink ends it in the other
                            // states.
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi reschedules the once-a-second progress updater when
                        // the service is prepared and playing.
                        refreshPlaybackUi();
                        setPlayButtonVisibility(true);
                        stopBlink();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisibility(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn for every state so per-row playback state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a cached seek bar the position is ignored and the time text is not
                // updated either.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev725318.app789114.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);

                    seekBar.setProgress(position);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder. Otherwise, while the
                // service is stopped and something other than the placeholder is shown, the title
                // is cleared instead of set, as in the Stopped branch above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev725318.app789114.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    // Keeps the service's playlist position in line with a newly received playlist
    private void updatePlaylistFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist just gets the new one below.
            if (servicePlaylist != null) {
                Playlist.trace();
                // playlist is already the new list in both callers, so this compares the service
                // list with it. If the service holds a different playlist altogether, the method
                // returns and the service keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item there is the item the service
                    // is playing; otherwise the playing item is looked up in the new list with
                    // indexOf, then indexOfUri. Example: the service's index is 4 but its playing
                    // item sits at row 2 of the new list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before the service is given
                // it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass over the playlist that brings cache records into line with the files on disk
     * and, with a bound player, with what is playing; it returns whether any record changed so
     * onPostExecute can redraw the list. It reads the activity's fields from the background
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Playlist, Integer, Boolean> {
        Audio338013 activity;

        public CacheSyncTask(Audio338013 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Playlist... newPlaylists) {
            boolean dataChanged = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
            } else {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadAllowed();

                // With no player bound only the saved and downloaded flags are reconciled.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A saved record whose file is gone, or with caching disabled, is
                            // marked unsaved. A DOWNLOADED record becomes saved when caching is on
                            // and its file exists, and is reset to NONE otherwise; both DOWNLOADED
                            // outcomes count as a change.
                            if (cacheItem.saved) {
                                if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(uri)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    boolean isActualCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the none() item stands in, so no row here
                    // counts as current.
                    AudioItem actualCurrentItem = isActualCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.none();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(actualCurrentItem);

                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.saved) {
                                if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(uri)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;

                            // Queued items are re-enqueued only when auto-download is on. Only
                            // downloadable, non-live items are enqueued, since live streams cannot be
                            // downloaded.
                            if (downloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING is set to STOPPED unless
                                // it is the current item of the playlist the service holds.
                                if (!isActualCurrentPlaylist) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                } else if (!isCurrentItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current item's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, untouched otherwise. Every write counts as
                        // a change even if the record already had that state, so the list is
                        // redrawn after each pass while something plays or is paused.
                        if (isActualCurrentPlaylist) {
                            if (isCurrentItem) {
                                boolean statusUpdated = false;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        statusUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        statusUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusUpdated = true;
                                }
                                if (statusUpdated) {
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task leaves the list alone even if records changed.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private View trackInfoView;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_FETCHING = 3;

    /**
     * Called from fetch callbacks; it clears the pending state at once and posts the dialog work
     * to handler, so it runs on the main thread. With real info the status block lists online or
     * offline, current and unique listeners, peak, maximum and bitrate on separate lines; a status
     * of 0 gives the offline label, any other value the online one. Artist, album and year are
     * blanked, the description comes from the item and the scroll offset resets to 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_FETCHING);

                    String lineSeparator = System.getProperty("line.separator");
                    // A null or none() TrackInfo shows only the item's title and no status block.
                    if (trackInfo == null || trackInfo == TrackInfo.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune"; an empty song title leaves just "Radio".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadHtml null every non-null uri is new; a null uri is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Puts the track info fields into the track-info view, when it exists. Empty fields hide
     * their heading, divider and text together.
     */
    private void fillTrackInfoView() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The saved offset is applied through post, after the text change is handled,
                    // and only when a description is shown; without one the scroll is not
                    // restored.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Blanks the track info fields, so nothing of an earlier track survives.
     */
    static void resetTrackInfoState(Audio338013 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoViews(Audio338013 activity) {
        activity.fillTrackInfoView();
    }

    /**
     * Ends the track info fetch, as showTrackInfo does: nothing is pending and the progress
     * dialog is removed.
     */
    static void prepareTrackInfoDialog(Audio338013 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(DIALOG_PROGRESS_FETCHING);
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls until
     * removeDialog; onPrepareDialog then refreshes them each time. The info dialog keeps its view
     * in trackInfoView so fillTrackInfoView can reach it, and both its closing paths clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS_FETCHING: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing more when no task is pending; otherwise the task
                        // is cancelled and the dialog removed, so the next request creates a fresh
                        // one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_FETCHING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the view while showingTrackInfo is
     * set. For the progress dialog it starts the fetch for pendingItem: live streams use
     * MetadataTask unless isNewHtml rejects the uri, in which case info is shown at once with
     * TrackInfo.none(); assets use AssetInfoTask on the asset file; anything else uses
     * StreamInfoTask. Without a pending item the progress dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    fillTrackInfoView();
                }
                break;
            }
            case DIALOG_PROGRESS_FETCHING: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new MetadataTask.MetadataTaskCallback() {
                                @Override
                                public void onPostExecute(MetadataTask task, TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            pendingTask = task;

                            task.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, TrackInfo.none());
                        break;
                    }

                    pendingItem = item;

                    PendingTask.PendingTaskCallback listener = new PendingTask.PendingTaskCallback() {
                        @Override
                        public void onPostExecute(PendingTask task) {
                            // A null result gives empty fields, and an empty song title falls back
                            // to the item's title.
                            final TrackInfo tags = task.getTrackInfo();
                            final String title = tags != null ? tags.getSongTitle() : "";
                            final String album = tags != null ? tags.album : "";
                            final String artist = tags != null ? tags.artist : "";
                            final String year = tags != null ? tags.year : "";
                            pendingTask = null;
                            pendingItem = null;

                            // The dialog changes are posted to handler so they run on the main
                            // thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_FETCHING);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd throws, for example, when no asset has that path; the pending
                            // state is then cleared and the progress dialog removed.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_FETCHING);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;

                    task.execute(new String[]{item.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_FETCHING);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. The permission is checked again
     * instead of reading resultCode; when granted, the recorded ringtone request continues,
     * otherwise the record is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is always treated as held; from M on
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Distinct from the request codes 1 to 3 that setRingtoneWithPermission uses for runtime
     * permissions, so the two result paths do not mix.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone capable; only PHONE_TYPE_NONE rules the
        // device out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then makes sure external storage may be written. The ringtone type, 1
     * to 3, doubles as the permission request code so onRequestPermissionsResult can tell which
     * type was asked for. With the permission already granted it sets the ringtone straight away
     * and clears the record; a type outside 1 to 3 only clears it. If a rationale is due, that
     * dialog comes first and its negative button or cancel drop the record.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio338013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by buttonId.
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults, as when
     * the request is interrupted, sets nothing. The record is cleared on every path, including
     * codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and shows the explanation before sending the user to the system
     * write-settings screen for this package; the answer comes back in onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent getPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri packageUri = Uri.parse("package:com.mivorio.dev725318.app789114");

                                getPermissionIntent.setData(packageUri);
                                startActivityForResult(getPermissionIntent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows its own toast;
     * otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type. Notification and alarm sounds skip the phone check.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Builds "listening to" text: the title with any album, artist and year in brackets, then the
     * uri if the item is remote. Without a title it uses just the uri. For example, title "Song",
     * album "A" and year "1999" give "Song (A, 1999)". Without either it is empty.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Example: album "A" and artist "B" without a year give "Song (A, B)"; only
                    // artist "B" and year "1999" give "Song (B, 1999)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                // Without a title the uri is used alone, whether or not the item is remote.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    message = uri;
                }
            }
        }
        // The text is wrapped in listening_to only when something was found; otherwise the result
        // is empty.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Dispatches the control bar buttons. Prev and next go through the service only when it holds
     * this playlist; otherwise they move the local current index and redraw the list without
     * starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist and asks for the local current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev725318.app789114.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist the seek bar
     * is enabled; once prepared its maximum becomes the duration, a position or duration of -1
     * shows as 0:00 and the progress updater is scheduled while playing. The title is taken from
     * the service only when titleView was reset, no text is stored, or the placeholder shows.
     * Otherwise the bar returns to its idle state with the no_track title and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, which restores the field that onStop clears.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; user drags seek the service only while it
                // holds this playlist, though the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                setPlayButtonVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager gets the file name and maximum age; its answer arrives as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.LOAD", null, this, Audio338013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME", "Audio338013_playlist.json");
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The current playlist goes into the manager's shared slot before the SAVE action starts; the
     * slot receives null when no playlist exists yet.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev725318.app789114.Audio338013.PlaylistManager.action.SAVE", null, this, Audio338013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME", "Audio338013_playlist.json");

        Audio338013_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connection it caches the service, redraws the controls, restarts the paused blink and
     * reconciles playlists: a non-empty service playlist that isSameAs the local one replaces the
     * local object, otherwise the service receives the local one. A waiting autoplay request then
     * runs, and the indicators are refreshed from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    if (remotePlaylist != null
                            && remotePlaylist.size() != 0) {
                        // The service doesn't have a null playlist or it's empty
                        if (playlist.isSameAs(remotePlaylist)) {
                            // From here the activity and the service share one Playlist object, so
                            // index and order changes made through either side show in both.
                            playlist = remotePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(remotePlaylist);
                            }
                        }
                    } else {
                        // The service playlist is not set, or it is empty. So
                        // we will assign this playlist to it
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // Unlike refreshAdapter, this path plays the requested track whatever state
                    // the service is in.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Start at the first track in the new playlist
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio338013_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            playlistLoader = null;
        }
    };

    private boolean cachedFileExists(String uri) {
        // Null or empty uris, or no cache service, count as missing.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current time between visible and invisible; stopBlink stops the helper
     * and leaves the text visible. Nothing changes on screen until setCurrentTime has found
     * currentTimeView.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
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
    private boolean blinkVisible = false;
    private int rotation = -1;
    /**
     * Created with the activity on the main thread, so its posts run on the main looper.
     */
    private final Handler handler = new Handler();
    private int autoPlayTrack = -1;
    /**
     * Reads the position once a second and reschedules itself only while the service is playing,
     * so it stops after a pause or stop. It does nothing once the seek bar or service reference is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise.
     */
    private void setPlayButtonVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off states get the plain shuffle icon in the accent colour; SHUFFLE keeps the current icon
     * and tints it with the foreground colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int ctrlOffColor = toolbarAccent;
            int ctrlOnColor = toolbarForeground;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(ctrlOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicatorButton.setColorFilter(ctrlOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(ctrlOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            int ctrlOffColor = toolbarAccent;
            int ctrlOnColor = toolbarForeground;

            switch (mode) {
                case OFF: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ctrlOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(ctrlOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last setColorFilter call stays in effect, so the icon ends up
                    // tinted with ctrlOnColor like ONE_TRACK.
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(ctrlOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ctrlOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String text) {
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

    /**
     * statusText is updated even when no title view exists, so onSaveInstanceState and
     * refreshPlaybackUi still see the last text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView is known, so a blink started before then keeps running.
     */
    private void stopBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether the
     * title may be cleared or replaced.
     */
    private String statusText;
}
