/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from four
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded in the background by
 * Audio306538_PlaylistManager, which hands the result back through its shared playlist slot and a
 * local broadcast. onStart binds the player service and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so broadcasts reach the screen only
 * between those two calls. Shuffle and repeat choices live in SharedPreferences and are copied to
 * both the activity's playlist and the service's. Row context menus set a track as ringtone,
 * notification or alarm sound after a settings-and-storage permission flow, share it, manage its
 * cache entry, or open a track-info dialog filled by a background task.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener for PlaylistAdapter, so all three callbacks read and change the same playlist
 * and service fields.
 */
public class Audio306538 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnCreateItemMenuListener
{
    /**
     * Static, so one Reachability instance serves every instance of this activity;
     * isParentReachable passes it this activity and the string "material".
     */
    private static MivorioActivity.Reachability reachability = new MivorioActivity.Reachability();

    public Audio306538()
    {
    }


    // ---- MivorioActivity methods
    @Override
    protected boolean isDetailActivity()
    {
        // Tells the base class that this screen is not a detail activity.
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared reachability object rather than deciding here.
        return reachability.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array, so they change
        // with resources rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same word, lowercased, forms the "audio_event" name that eventName returns.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio306538_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must supply the views looked up later by id: the music_controls stub, the
        // recycler, the seek bar, the time and title texts and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    // ---- MivorioActivity methods


    // ---- Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Restores screen state, picks how the playlist is obtained and wires up the views;
        // playback itself waits for onStart to bind the service. Nothing in this method calls
        // setContentView, so the view lookups below rely on the layout already being in place when
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart, because onStart registers all three receivers through
        // it and onStop unregisters them through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio306538_activity_title);

        // Manually inflate the music controls view stub, and hide it if it
        // can't be inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of having one
            // assigned by the stub.
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because setPlayingVisible toggles them
        // on every state change; it also fills them lazily, so the null check only avoids a second
        // lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The remaining buttons are kept only as locals: onClick tells them apart by view id, and
        // updateShuffleIndicator and updateRepeatIndicator look the indicators up again when they
        // need them.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so audio_main must
        // contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // Kept in a field because savePosition reads the first fully visible row from it and
        // refreshAdapter scrolls it back to the saved row.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is only resolved once. Any other value is kept as it is.
        if (themeIndex == -1)
        {
            // The resolved index is later passed to ColorResolver.getLabel to build the fallback
            // share text.
            themeIndex = ColorResolver.getColorIndex(this);
        }

        // restoringTrackInfo ends up true when track info was on screen or a track-info fetch
        // was in flight before recreation. In that case a saved playlist may not be reused.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Every key read here is written by onSaveInstanceState under the same name, so
            // renaming a key on only one side loses that value on recreation.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastBadHtml is what isNewHtml compares a live stream's URI against before a metadata
            // fetch is started.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingItem means a track-info fetch was in flight; onPrepareDialog for
            // the progress dialog starts the fetch again from it when that dialog is shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            // These fields are what fillTrackInfoView puts into the track-info dialog when it is
            // shown again after recreation.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 covers the case where onSaveInstanceState wrote no scroll offset
            // because the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the text and stores it back into statusText; with no saved
            // text the title is left alone until updateControls runs in onStart.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // If refresh progress was pending before recreation, onCreateOptionsMenu starts it
            // once the refresh item exists again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh decides whether onCreateOptionsMenu keeps the refresh item at all.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so the busy-manager branch below can keep it without calling isExpandable
            // again.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; a value of 0 or more is played once, by
            // onServiceConnected or refreshAdapter, whichever first finds both a playlist and a
            // service, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;
        // When the manager is neither loading nor expanding, the playlist is obtained fresh here;
        // otherwise PlaylistManagerReceiver takes the manager's result when its broadcast arrives.
        if (!Audio306538_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and track files arrays alone.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio306538_track_types,
                R.array.Audio306538_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh menu item, which reruns expansion on
                // demand.
                needRefresh = true;

                // A previously saved playlist that hasn't expired may be
                // used, unless track info is being shown or fetched.
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // 86400000 ms is 24 hours. PlaylistManagerReceiver handles the outcome:
                // PLAYLIST_LOADED adopts the loaded playlist, while PLAYLIST_NOT_LOADED falls back
                // to expandPlaylist.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays, so no manager round trip or progress indicator is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string that expandPlaylist gives its builder.
                builder.id = "Audio306538/playlist_789114_725318_306538";
                builder = builder.addTracks(
                    this,
                    R.array.Audio306538_track_files,
                    R.array.Audio306538_track_titles,
                    R.array.Audio306538_track_descriptions,
                    R.array.Audio306538_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences through shuffleMode and repeatMode, so the
                // user's last choices carry over into a newly built playlist.
                builder.shuffleMode = shuffleMode();
                builder.repeatMode = repeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // Installs the adapter and restores the saved scroll row; autoplay there only
                // happens once the service is connected.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, expandability is recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio306538_track_types,
                    R.array.Audio306538_track_files);
            }

            // Only expansion is checked because only expandPlaylist shows refresh progress; if the
            // menu is not built yet, showRefreshProgress just sets startProgressWhenReady.
            if (Audio306538_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad later loads an ad again into the same layout.
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // rotation keeps its -1 default when no default display is returned.
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the theme's colors; onToolbarSwatchReady calls it again
        // later with the swatch text color.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int swatchTextColor)
    {
        // -1 means no swatch text color, so the primary color comes from the toolbar theme; any
        // other value is used directly as the primary color.
        if (swatchTextColor == -1)
        {
            // No swatch color was found
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero id means the toolbar_theme attribute did not resolve, and primaryColor keeps
            // its previous value, which on the first call is the field's initial one.
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor = swatchTextColor;
        }
        // The secondary color starts equal to the primary one and is replaced below only when a
        // toolbar theme resolves.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // The theme is resolved again, outside the branch above, because the secondary color
            // is derived from it even when the primary color came from the swatch.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts take the primary color; the
        // shuffle and repeat indicators start with the secondary one until their update methods
        // choose a tint for the current mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no background swatch, in which case the controls bar keeps its current
        // background.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            // Cast to LinearLayout, so the view carrying R.id.music_controls after inflation must
            // be a LinearLayout.
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(this.swatchColor);
            }
        }
        // The text color is applied whether or not a background swatch came with it.
        applyToolbarTheme(swatchTextColor);
    }

    private static String eventName()
    {
        // Yields "audio_event": "Audio" lowercased becomes "audio", then the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        // Each step here has a matching undo in onStop, which lets onStart run again on every
        // return to the foreground.
        super.onStart();

        // Read on every start, so a changed player-type preference is picked up when the user
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // binding is set before bindService and stays true after the connection arrives, so
        // repeated onStart calls bind only once until onStop clears both flags.
        if (!serviceBound && !binding)
        {
            binding = true;
            // An explicit intent naming AudioService with its START action; bindService delivers
            // the binder to playerConnection.
            Intent bindIntent = new Intent(
                "com.mivorio.dev725318.app789114.audio.action.START",
                null,
                this,
                AudioService.class);

            bindIntent.putExtra(
                "com.mivorio.dev725318.app789114.extra.PLAYER_TYPE",
                0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the bind does not
            // depend on the service having been started first.
            bindService(
                bindIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Null means not registered: onStop unregisters and nulls each receiver, so this check
        // keeps a receiver from being registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category match as well
            // as ones that carry no category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the two SetRingtoneService results that can follow a setAsRingtone request.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Five playlist manager actions cover loading, expanding, saving and errors;
        // PlaylistManagerReceiver decides what each one changes.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls before the service connects; with no service the seek bar is
        // disabled and the title shows no_track.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist can have been changed by the manager while the screen was
        // stopped.
        if (playlistExpandable)
        {
            AdHelper.reset();
            // EXPANDED triggers a fresh expansion and SAVED a reload; any other status leaves the
            // playlist as it is.
            PlaylistStatus status = Audio306538_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the updated playlist
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and player state here, since onPause is called before any stop or
        // destroy.
        savePosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same layout that onCreate used.
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a save is not started on
        // top of its own running work.
        if (playlistExpandable
            && Audio306538_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread if the task is running.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // binding counts too, because unbindService pairs with a bindService call whose connection
        // may not have arrived yet.
        if (serviceBound || binding)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            binding = false;
        }

        // Each receiver is unregistered and nulled, which is what lets onStart register a fresh
        // one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so setTrackTitle and updateControls look the views up again; with seekBar null,
        // progressRunnable also stops posting itself.
        titleView = null;

        seekBar = null;

        // Collapses the refresh progress and drops any pending request to start it.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled here rather than in onStop, so it can finish across a stop and
        // restart; its callbacks clear metadataTask themselves.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Clearing it here does not touch a state bundle that onSaveInstanceState has already
        // written.
        pendingItem = null;

        // Drops the service reference; the unbind already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when set, so a restored bundle without the key yields null and no fetch is
        // restarted.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Both flags describe the refresh menu and are read back in onCreate before the menu is
        // rebuilt.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    // ---- Activity methods


    // ---- Members
    private String statusText;
    /**
     * True while the track-info dialog should be on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track-info fields hold the dialog's text; they are package-visible so the static helpers
     * further down can set them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view, reapplied by fillTrackInfoView.
     */
    int trackInfoScrollY;
    /**
     * Set from Playlist.isExpandable or from saved state; it gates the manager load, save and
     * restart paths.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * -1 until ColorResolver.getColorIndex fills it in onCreate.
     */
    int themeIndex = -1;
    /**
     * When true and no autoPlayTrack is pending, track 0 is played once a playlist and a service
     * are both available.
     */
    private boolean startFromFirst;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Null before the menu is built and whenever the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingFetch;
    private int autoPlayTrack = -1;
    /**
     * Both are -1 when no ringtone request is waiting; otherwise they hold the request code 1, 2
     * or 3, which picks ringtone, notification or alarm sound, and the row position it applies to.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Filled from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created on first use by showToast and reused, so each new message is set on the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * Default tint until applyToolbarTheme resolves theme or swatch colors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background color last applied to the controls bar.
     */
    private int swatchColor;
    /**
     * Display rotation read in onCreate, -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * These four flags gate the ringtone, notification, alarm and share items in the row menu and
     * are checked again when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuShown = true;
    /**
     * The running cache check, cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    // ---- Members


    // ---- Player control
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and kept until onStop; together with serviceBound it blocks a
     * second bind.
     */
    private boolean binding = false;
    /**
     * The activity's playlist; it may be swapped for the service's instance on connect, or for the
     * manager's after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Runs when a bind made in onStart or playTrack completes, and reconciles the activity's
     * playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service)
        {
            // The binder carries a reference to the service; each later use below checks
            // audioService for null first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and title reflect the service
            // before any track is started below.
            updateControls();

            // A paused player on this playlist keeps the elapsed time blinking after the screen
            // reconnects.
            if (audioService != null
                && Audio306538.this.isPlayingThisPlaylist()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused
                && blinker != null)
            {
                // Keep blinking while playback is paused
                blinker.start();
            }

            // Both sides must exist to reconcile; without a playlist, refreshAdapter or the
            // manager receiver does the hand-over later.
            if (playlist != null
                && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                    || servicePlaylist.size() == 0)
                {
                    // The service has no current playlist yet.  Set its
                    // playlist to be the one currently held in this activity.
                    audioService.setPlaylist(playlist);
                    // A newly handed-over playlist starts at position 0 with auto resume off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopt the service's playlist, which already holds the
                    // current index.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted instance so its rows show the
                    // service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over startFromFirst, and either is consumed here so a
                // later reconnect does not replay it; for example, launched with AutoPlayTrack 3,
                // the first connect plays track 3 and resets the field to -1.
                if (autoPlayTrack >= 0)
                {
                    Audio306538.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    Audio306538.this.playTrack(0);
                    startFromFirst = false;
                }
            }

            // The indicators follow the saved preferences, which can differ from the service
            // playlist's own modes.
            updateShuffleIndicator(shuffleMode());
            updateRepeatIndicator(repeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // Only serviceBound is cleared; binding stays true, so onStart will not bind again
            // until onStop resets it.
            serviceBound = false;
        }
    };
    /**
     * Its connect handler calls switchCache and then loadAndMerge with the two cache file names,
     * in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service)
        {
            // cacheService is what the context menu checks before calling the cache service
            // directly instead of sending it an intent.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio306538_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // pendingFetch is dropped together with the connection.
            cacheServiceBound = false;
            pendingFetch = null;
        }
    };
    /**
     * Each run flips blinkOn and shows or hides the elapsed-time view, so the time blinks for as
     * long as BlinkHelper keeps running it; stopBlink ends that and leaves the view visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility to apply on the next blink run.
     */
    private boolean blinkOn = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted to it run on that thread's looper; the track-info callbacks use it to reach
     * the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Cached view references, filled lazily by the setter methods; titleView and seekBar are
     * nulled in onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Reacts to the player service's local broadcasts; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only act on changes to the currently playing playlist
            if (!isPlayingThisPlaylist())
            {
                // With no bound service isPlayingThisPlaylist is false, so every broadcast is
                // ignored until onServiceConnected has run.
                return;
            }

            if ("com.mivorio.dev725318.app789114.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be an exact PlayerState constant name, because valueOf
                // below matches it exactly.
                String playerStateName = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev725318.app789114.extra.PLAYER_TYPE",
                    0);

                AudioService.PlayerState playerState =
                    AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState)
                {
                    // Preparing shows the pause button, stops blinking and resets the elapsed time
                    // to 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingVisible(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been nulled by onStop or never looked up, so it is
                        // fetched again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingVisible(false);
                        stopBlink();
                        // A real track title is blanked on stop while the no_track text is left in
                        // place; for example "Song" becomes "", but no_track stays.
                        if (statusText != null
                            && statusText.equals(Audio306538.this.getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updateControls, which sets the seek bar range and
                    // restarts the once-a-second progress updates.
                    case Playing:
                        Audio306538.this.updateControls();
                        setPlayingVisible(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        setPlayingVisible(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so they reflect the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev725318.app789114.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are ignored while no seek bar is cached, for example after onStop.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev725318.app789114.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev725318.app789114.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While the player is stopped and the title is not no_track, new text is
                    // blanked instead, matching what the Stopped case does.
                    if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && statusText.equals(Audio306538.this.getString(R.string.no_track)) == false)
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.mivorio.dev725318.app789114.broadcast.TRACK_CHANGED".equals(action))
            {
                // No UI change on a track change
            }

            else if ("com.mivorio.dev725318.app789114.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev725318.app789114.extra.ERROR_MESSAGE");
                // An error message replaces the title only when one is present.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev725318.app789114.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results: adopts loaded or expanded playlists, falls back to
     * expansion when nothing could be loaded, and ends the refresh progress on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old activity playlist; it is also true when the service holds no
                // playlist.
                boolean playlistMatches = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the new playlist takes the user's current
                // choices rather than the ones stored with it.
                Playlist.RepeatMode repeat = repeatMode();
                Playlist.ShuffleMode shuffle = shuffleMode();

                // The manager leaves its result in a static shared slot; savePlaylist writes into
                // the same slot.
                Playlist loadedPlaylist = Audio306538_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Synced first, so the service's current index and player state are carried
                    // into the new playlist before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    // Saved right away; savePlaylist puts this playlist back into the shared slot
                    // and starts the SAVE action.
                    savePlaylist();

                    // The service is pointed at the new playlist when it held none, or the same
                    // one, before.
                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio306538.this.updateControls();
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused
                        && blinker != null)
                    {
                        // Keep blinking while playback is paused
                        blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same adoption as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistMatches = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = repeatMode();
                Playlist.ShuffleMode shuffle = shuffleMode();

                Playlist expandedPlaylist = Audio306538_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    if (playlistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress ends even when the shared slot was empty.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen.
                String statusName = intent.getStringExtra("com.mivorio.dev725318.app789114.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Need to change the UI status
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            // Nothing to update
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track and player state.
     * If the service holds no playlist it is set directly; if the service's playlist matches the
     * activity's, only the player state is copied; if it is a different playlist altogether, the
     * method returns and the service keeps its own. Otherwise the current index comes from the
     * service when it still points at the playing item, or is found in newPlaylist by item and
     * then by URI; for example, with the service's index at -1 and its playing item at row 7 of
     * newPlaylist, row 7 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null
            && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, newPlaylist is handed over as it is.
            if (servicePlaylist != null)
            {
                Playlist.trace();
                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it points at the item the service
                    // is actually playing.
                    if (currentIndex == -1
                        || AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Look the track up by its URI instead
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied so the rows and the saved state show the
                // same state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with what the service
     * is playing, off the UI thread; onPostExecute then redraws the list if anything changed. The
     * activity field must be assigned before execute, since every step reads through it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio306538 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground tells whether any cache entry was changed.
            Boolean wasChanged = (Boolean) result;

            // A cancelled run leaves the list alone.
            if (isCancelled() == false && wasChanged)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changesMade = false;
            // With no playlist or no bound cache service nothing is checked and false is returned.
            if (activity.playlist != null
                && activity.cacheService != null)
            {
                // Read once per run, so a settings change made during the loop applies on the next
                // run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadAllowed();
                // With a bound player the loop also updates playing states; without one, the loop
                // further down only checks files.
                if (activity.audioService != null)
                {
                    // The current item comes from the service only when this is its playlist;
                    // otherwise every row is compared against AudioItem.none().
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.none();

                    int nItems = activity.playlist.size();
                    // The loop tests for cancellation on each row, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < nItems && isCancelled() == false; ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only URIs the cache service knows are checked; all others are left
                            // alone.
                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.saved)
                                {
                                    // A file counts as present only when caching is enabled and
                                    // the entry names a file that exists, so with caching turned
                                    // off every saved row loses its saved flag.
                                    boolean fileExists = cacheEnabled
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                    if (fileExists == false)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry not yet marked saved becomes saved when
                                    // its file exists, or is reset to NONE when it does not; both
                                    // outcomes count as a change.
                                    boolean fileExists = cacheEnabled
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                    if (fileExists)
                                    {
                                        activity.cacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Queued downloads are requested only when downloading is allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Request the pending download, unless
                                    // it's a live stream.
                                    if (audioItem.isDownloadable() && audioItem.trackType.isLiveStream() == false)
                                    {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                {
                                    // Stop it unless it's still the current
                                    // item of the playing playlist
                                    if (isCurrentPlaylist == false)
                                    {
                                        // A row marked playing or streaming becomes STOPPED unless
                                        // it is the current item of the service's playlist; for
                                        // example, after the service switched to another playlist,
                                        // every such row of this one is stopped.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                    else if (isCurrentItem == false)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // The current row then takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentItem
                                && isCurrentPlaylist)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service, so only check that saved and
                    // downloaded files are still in place.
                    int nItems = activity.playlist.size();
                    // The same file checks as above, without touching playing states.
                    for (int i = 0; i < nItems && isCancelled() == false; ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.saved)
                                {
                                    boolean fileExists = cacheEnabled
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                    if (fileExists == false)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled
                                        && activity.cacheService != null
                                        && item.fileName != null
                                        && item.fileName.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();
                                    if (fileExists)
                                    {
                                        activity.cacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed result read by onPostExecute.
            return new Boolean(changesMade);
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service and posts itself again one second
     * later while the service is playing; it stops once playback stops, the service is gone or
     * seekBar has been nulled.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as it is, and the time shows
                    // 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating once a second while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    // ---- Player control


    // ---- Adapter
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * Installs the adapter on first use and swaps its playlist afterwards, restores the saved
     * scroll row, and then starts a requested track if the service is connected.
     */
    private void refreshAdapter()
    {
        if (playlistView == null)
            return;

        // The activity is passed as the context and as both the row-click and the row-menu
        // listener.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio306538));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from preferences();
        // listIndex is written by savePosition.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            int firstVisible = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }

        // Autoplay needs the service; if it is not connected yet, onServiceConnected does the same
        // work later.
        if (playlist != null
            && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track starts only when the service is stopped, or paused on another
                // playlist, so a track of this playlist that is playing or paused is not replaced.
                if (audioService.isStopped()
                    || (audioService.isPaused() && isCurrentPlaylist == false))
                {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when it did not play, so it is tried only once.
                autoPlayTrack = -1;
            }
            else if (startFromFirst == false)
            {
                // Nothing to do
                return;
            }
            else
            {
                // The same condition applies to startFromFirst, which plays track 0.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && isCurrentPlaylist == false))
                {
                    playTrack(0);
                }
            }
            startFromFirst = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects position in the activity's playlist, then asks the service to play it. The service
     * is given the playlist again first and started with its play action and TRACK_INDEX; if it is
     * not bound yet, the same intent is used to bind it.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            // The selection is made even when no service is connected, so the row still becomes
            // current.
            playlist.setCurrentIndex(position);
        }

        // The track is looked up through the adapter; no adapter, no item at that row or no
        // service ends the call here.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track == null
            || audioService == null)
        {
            return;
        }

        // Force set the playlist, so that it's updated, even if the two
        // are already equal.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // An explicit intent to the service's own class with its play action; TRACK_INDEX tells it
        // which row to play.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev725318.app789114.extra.TRACK_INDEX", position);
        startService(intent);

        // Nulled so setTrackTitle looks the title view up again.
        titleView = null;

        // Binds with the play intent; the connection handler then refreshes the controls.
        if (serviceBound == false)
        {
            binding = true;
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateControls();
        }
    }
    // ---- Adapter


    //---- Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its own icon, or removed entirely.
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh; a progress request made before the menu
        // existed starts now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The last selected modes are kept in preferences, so these menus
        // can be updated even if the audio service is not yet bound.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = repeatMode();

                // OFF and any other unlisted mode check the repeat-off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //---- Options menu


    //---- Options item handlers
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that set handled return true here; all others fall through to the base class. The
        // shuffle cases leave handled false, so after changing the mode the item is also passed to
        // the base class.
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item shows the no_current_track message in every case.
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; with none, the item goes on to the base class.
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // The text comes from what the service is playing when it is prepared, otherwise
                // from the selected playlist row, and finally from the theme label. For example,
                // with now-playing text "Song" and a remote current item, the result is the
                // listening_to text for "Song", a space and the item's URI.
                String shareText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    // Share what the service is playing
                    String streamTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (streamTitle != null
                        && streamTitle.length() > 0
                        && streamTitle.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                        && currentItem.isRemote())
                    {
                        // A space separates the title from the URI only when there is a title.
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null
                    && playlist.getCurrentIndex() != -1)
                {
                    // Share the selected playlist item
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                // Fallback built from ColorResolver's label for themeIndex.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ColorResolver.getLabel(this, themeIndex));
                }

                // A plain ACTION_SEND is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //---- Options item handlers


    // ---- Context menu
    private boolean isPlayingThisPlaylist()
    {
        // False whenever no service is bound or no playlist exists; otherwise true only when the
        // service holds the same playlist.
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back; for example, the ringtone entry for row 5 is group 1,
        // id 5.
        if (playlist != null
            && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that isPhone accepts.
            if (ringtoneAllowed
                && isPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position comes back as the item id; -1 is passed to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 need system-settings write access first; without it,
            // requestWriteSettings asks for it and onActivityResult resumes the request. The group
            // number travels as the request code and later selects the sound type.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        ringtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        ringtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        ringtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    // Sharing a row uses describeItem, with the theme label as fallback when the
                    // item has neither a title nor a URI.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, ColorResolver.getLabel(this, themeIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // For play and cache, the cache service does the download with
            // the autoplay flag set, and then uses the autoplay intent to
            // play the downloaded file.
            case 11:
            {
                // Play-and-cache applies only to downloadable items that are not live streams.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && audioItem.trackType.isLiveStream() == false)
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents built for different rows stay distinct instead of one replacing
                        // another.
                        int playCachePendingIntentId = IdGenerator.nextId();

                        String autoTitle = audioItem.title;

                        // The autoplay intent names the track, the player type, the playlist id,
                        // the manager's action prefix and, when present, the title.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev725318.app789114.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev725318.app789114.extra.TRACK_INDEX",
                            position);
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev725318.app789114.extra.PLAYER_TYPE",
                            0);
                        if (playlist != null)
                        {
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev725318.app789114.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev725318.app789114.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio306538_PlaylistManager.getActionPrefix());
                        if (autoTitle != null
                            && autoTitle.isEmpty() == false)
                        {
                            autoPlayIntent.putExtra(
                                "com.mivorio.dev725318.app789114.extra.TITLE",
                                autoTitle);
                        }

                        // A second PendingIntent wraps a manager load intent for the saved
                        // playlist file and is attached as the PLAYLIST_LOAD_INTENT extra.
                        Intent loadIntent = Audio306538_PlaylistManager.createLoadIntent(this, "Audio306538_playlist.json");
                        autoPlayIntent.putExtra(
                            "com.mivorio.dev725318.app789114.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0));

                        PendingIntent playCachePendingIntent = PendingIntent.getService(this,
                            playCachePendingIntentId,
                            autoPlayIntent,
                            0);

                        // Without a PendingIntent no download is started and an error toast is
                        // shown.
                        if (playCachePendingIntent == null)
                        {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent to it carrying the same autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playCachePendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY_INTENT", playCachePendingIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Download only, with autoplay off.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && audioItem.trackType.isLiveStream() == false)
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                if (playlist != null)
                {
                    // Cancelling needs the bound cache service; there is no intent path for it
                    // here.
                    if (cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 14:
            {
                // Groups 14 and 15 both play the row.
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
            {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pausing applies only to the row that is the current one of the service's
                // playlist.
                if (audioService != null && playlist != null)
                {
                    // Only act if this track is the current one of the
                    // playing playlist.
                    boolean isNow = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (isNow)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stopping follows the same rule as pausing.
                if (audioService != null && playlist != null)
                {
                    // Only act if this track is the current one of the
                    // playing playlist.
                    boolean isNow = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (isNow)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                // For the current row, playback seeks to 0 and the cached progress is reset; for
                // any other row only the cached progress is reset. The list is redrawn when either
                // happened.
                if (audioService != null && playlist != null)
                {
                    boolean actionTaken = false;
                    boolean isNow = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                    if (isNow)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        actionTaken = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        actionTaken = true;
                    }

                    if (actionTaken)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    // Deletes the row's cache entry, directly or through the DELETE action.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev725318.app789114.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev725318.app789114.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // starts the fetch from it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }


    /**
     * Sets the track at position as a ringtone, notification or alarm sound (ids 1, 2 and 3). It
     * first asks for storage permission if needed, keeping the request in pendingRequestCode and
     * pendingItemIndex. The request code equals the id, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private void ringtoneWithPermission(int id, int position)
    {
        // Stored first, because the explanation dialog, the permission request and the settings
        // screen all resume later from these fields.
        pendingRequestCode = id;
        pendingItemIndex = position;
        // Storage write permission is checked on each call, even after write-settings access was
        // granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user
                // agrees.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored id, 1 to 3, which
                                    // onRequestPermissionsResult maps to the sound type.
                                    ActivityCompat.requestPermissions(Audio306538.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio306538.this.pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the waiting request.
                                    Audio306538.this.pendingRequestCode = -1;
                                    Audio306538.this.pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio306538.this.pendingRequestCode = -1;
                            Audio306538.this.pendingItemIndex = -1;
                        }
                    });

            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    id);

                // Results will be processed by onRequestPermissionsResult()
            }
        }
        else
        {
            // Permission already granted - process the ringtone request
            switch (id)
            {
                // With permission already held, the id maps straight to a RingtoneManager type.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Invalid ringtone type
                    break;
            }
            // Nothing is left waiting afterwards.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument;
        // dismissing with back calls the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOkListener)
            .setNegativeButton(android.R.string.cancel, onOkListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Handle the response to permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match the ringtone ids; an empty result array, as from an
        // interrupted request, counts as denied.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The waiting request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettings(int id, int position)
    {
        // Stored so onActivityResult can resume the same request when the settings screen returns.
        pendingRequestCode = id;
        pendingItemIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen for this app's write-settings access;
                            // request code 50 is what onActivityResult checks for.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev725318.app789114"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            Audio306538.this.pendingRequestCode = -1;
                            Audio306538.this.pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    Audio306538.this.pendingRequestCode = -1;
                    Audio306538.this.pendingItemIndex = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        // Below API level M there is no canWrite check, so true is returned.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }


    /**
     * The item whose info is being fetched; kept in saved state so the fetch can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled from the progress dialog or in onDestroy.
     */
    PendingTask metadataTask;
    /**
     * Fills the track-info fields from item and info and shows the info dialog. The fetch state is
     * cleared at once, but the dialog work is posted to handler so it runs on the UI thread
     * whatever thread the callback runs on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        metadataTask = null;
        this.pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Without stream info, only the item's title is shown.
                    if (info == null || info == TrackInfo.none())
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String ls = System.getProperty("line.separator");
                        // A song title is added after a blank line; for example, title A and song
                        // B give A, two line separators, then B.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title
                                + ls + ls
                                + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A nonzero status shows the online text.
                        sb.append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
                        sb.append(ls);
                        // The statistics lines come from the info's listener counts and bitrate,
                        // one per line.
                        sb.append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)));
                        sb.append(ls);
                        sb.append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)));
                        sb.append(ls);
                        sb.append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)));
                        sb.append(ls);
                        sb.append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)));
                        trackShoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked because this path only has stream data.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once, then onPrepareDialog refills it from
                    // these fields each time it is shown.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A URI is new when it is non-null and differs from lastBadHtml; for example, with lastBadHtml
     * null every non-null URI is new, while a URI equal to it is not.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    /**
     * Blanks the track info fields, so nothing of an earlier track survives.
     */
    static void resetTrackInfoState(Audio306538 activity)
    {
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackArtist = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * fillTrackInfoView returns at once when no dialog view exists yet.
     */
    static void refreshTrackInfoViews(Audio306538 activity)
    {
        activity.fillTrackInfoView();
    }

    /**
     * Ends the "getting info" state, as showTrackInfo does; calling it twice does no harm.
     */
    static void prepareTrackInfoDialog(Audio306538 activity)
    {
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
    }
    //---- Context menu handlers


    // ---- Track info dialog
    volatile String lastBadHtml;
    /**
     * Inflated when dialog 2 is created; onSaveInstanceState reads its scroll view.
     */
    View trackInfoView;
    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
     * is fetched. The Activity keeps each created dialog until removeDialog, so this runs once per
     * id until then.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Pass null as the parent view because it's going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so it is saved as false
                            // and onPrepareDialog stops refilling the view.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;

            case 3:
                // The cancel handler stops a running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Runs each time a managed dialog is shown. For id 3 it starts the fetch that fits
     * pendingItem: a metadata task for a live stream with a new URI, an asset task for an asset, a
     * stream task otherwise; each ends in showTrackInfo or in a callback that fills the dialog
     * from the item's own tags. With no pendingItem the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Refilled only while the info should be showing and the view exists.
                if (showingTrackInfo
                    && trackInfoView != null)
                {
                    fillTrackInfoView();
                }
                break;
            }

            case 3:
                if (pendingItem != null)
                {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.trackType.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                        // title-only info.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            MetadataTask.MetadataTaskCallback callback = new MetadataTask.MetadataTaskCallback()
                            {
                                @Override
                                public void onPostExecute(MetadataTask task, TrackInfo info)
                                {
                                    showTrackInfo(audioItem, info);
                                }
                            };

                            // The local shadows the field; the next line points the field at it so
                            // cancelling reaches this task.
                            MetadataTask metadataTask = new MetadataTask(callback);
                            this.metadataTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo.none());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        // The callback clears the fetch state and posts filling the dialog from
                        // the item's artist, album, year and description.
                        PendingTask.PendingTaskCallback callback = new PendingTask.PendingTaskCallback()
                        {
                            @Override
                            public void onPostExecute(PendingTask task)
                            {
                                metadataTask = null;
                                Audio306538.this.pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            trackTitle = audioItem.title;
                                            trackArtist = audioItem.artist;
                                            trackAlbum = audioItem.album;
                                            trackYear = audioItem.year;
                                            trackShoutcast = "";
                                            trackDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.metadataTask = assetTask;
                            try
                            {
                                String uri = audioItem.uri;
                                // Assets sit under the playlist folder when one is set; for
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while a null or empty folder leaves the URI as it is.
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && "".equals(assetFolder) == false)
                                {
                                    uri = assetFolder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and the title-only info is
                                // shown through the handler.
                                metadataTask = null;
                                this.pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(audioItem, TrackInfo.none());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other item is read by a stream task from its URI.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, the dialog is removed in a posted runnable.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Puts the track info fields into the track-info view, when it exists.
     */
    private void fillTrackInfoView()
    {
        if (trackInfoView == null)
        {
            return;
        }

        TextView tv;

        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
            // An empty or missing title shows track_has_no_title.
            if (trackTitle == null || trackTitle.length() == 0)
            {
                tv.setText(getString(R.string.track_has_no_title));
            }
            else
            {
                tv.setText(trackTitle);
            }
        }

        View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
        View viewLine = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section's heading, divider line and text are shown together when the text
        // is non-empty and hidden with GONE otherwise; album, year, statistics and description
        // repeat this pattern.
        if (trackArtist != null && trackArtist.length() > 0)
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.VISIBLE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(trackArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.GONE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        viewHeading = trackInfoView.findViewById(R.id.album_heading);
        viewLine = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.VISIBLE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(trackAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.GONE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        viewHeading = trackInfoView.findViewById(R.id.year_heading);
        viewLine = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0)
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.VISIBLE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(trackYear);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.GONE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.VISIBLE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(trackShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.GONE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }

        viewHeading = trackInfoView.findViewById(R.id.description_heading);
        viewLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0)
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.VISIBLE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
                tv.setText(trackDescription);
                tv.setVisibility(View.VISIBLE);

                // Restore the scroll position once the layout
                // has been done.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Applies trackInfoScrollY, which is 0 for newly fetched info and the
                            // saved offset after recreation.
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if (viewHeading != null)
            {
                viewHeading.setVisibility(View.GONE);
            }
            if (viewLine != null)
            {
                viewLine.setVisibility(View.GONE);
            }
            if (tv != null)
            {
                tv.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen started by requestWriteSettings.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If access was granted, the stored request resumes and now goes on to the storage
                // permission check.
                if (pendingRequestCode != -1
                    && pendingItemIndex != -1)
                {
                    ringtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone; PHONE_TYPE_NONE means the device has no phone radio.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks each precondition in turn and reports the first failing one with a toast: mounted
     * external storage, a playlist, a valid row, not a live stream, and a phone for ringtones.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type;
     * SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (isPhone() == false
                            && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev725318.app789114.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels and any other type throws; each caller in
     * this class passes one of the three.
     */
    private String ringtoneTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "Title (artist, album, year)" with the missing parts left out, and appends the URI
     * for remote items. Without a title it uses the URI alone. The result is wrapped in the
     * listening_to string; it is empty for a null item or one with neither title nor URI.
     */
    private String describeItem(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null
                && audioItemTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String details = "";
                // For example, artist "A", no album and year "1999" give " (A, 1999)", while only
                // album "B" gives " (B)".
                if (hasArtist
                    || hasAlbum
                    || hasYear)
                {
                    details += " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                            if (hasYear)
                            {
                                details += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                details += ", " + year;
                            }
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }

                audioItemTitle += details;

                if (audioItem.isRemote())
                {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the URI.
                    shareText = (audioItemTitle.length() > 0 ? audioItemTitle + " " : audioItemTitle) + audioItem.uri;
                }
                else
                {
                    shareText = audioItemTitle;
                }
            }
            else
            {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0)
                {
                    shareText = audioItem.uri;
                }
            }
        }

        // Empty text stays empty instead of being wrapped.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }
    // ---- Context menu handlers


    @Override
    public void onClick(View v)
    {
        // Null views are ignored; otherwise the action is chosen by view id.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The playlist is handed over again before playing, and the service starts at the
                // playlist's current row, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                    "com.mivorio.dev725318.app789114.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                    "com.mivorio.dev725318.app789114.extra.PLAYER_TYPE",
                    0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, the service moves the track; otherwise only
            // the selection moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = shuffleMode();

            /* Toggle the shuffle mode */
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // The toast confirms the newly chosen mode.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            /* Cycle through the repeat modes */
            Playlist.RepeatMode repeatMode = repeatMode();
            // The order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards. A builder carrying the id, modes and class name, with no tracks added here, goes
     * into the manager's shared slot before the intent is sent; PlaylistManagerReceiver then
     * handles PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio306538_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio306538/playlist_789114_725318_306538";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.activityClassName = getClass().getName();
        Audio306538_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio306538_track_files);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio306538_track_titles);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio306538_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio306538_track_types);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
            "Audio306538_playlist.json");
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // The progress stays until the receiver hides it.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Start the progress once the menu has been created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request even when no menu exists.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * another playlist playing, everything resets to 0:00 and no_track; otherwise the range,
     * position and times come from a prepared player, progress updates restart while it plays, and
     * a seek listener is installed.
     */
    private void updateControls()
    {
        // Looked up on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || isPlayingThisPlaylist() == false)
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // still reads no_track.
                    if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The variable is reused for the duration, with -1 shown as 0:00.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Installed on each call; only user drags seek, and only while this playlist
                // plays, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow whether the service is playing right now.
                setPlayingVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * PlaylistManagerReceiver handles PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is
     * passed through as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load from last saved playlist...
        Intent intent = new Intent(
            "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.LOAD",
            null,
            this,
            Audio306538_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
            "Audio306538_playlist.json");
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes into the shared slot before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        // Save the updated playlist...
        Intent intent = new Intent(
            "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.action.SAVE",
            null,
            this,
            Audio306538_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev725318.app789114.PlaylistManager.extra.FILENAME",
            "Audio306538_playlist.json");
        Audio306538_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when asked and the service plays this playlist; otherwise play
     * shows. For example, setPlayingVisible(true) while another playlist plays still shows play.
     */
    private void setPlayingVisible(boolean visible)
    {
        boolean playing = visible
            && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; any other mode sets
     * the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            // ONE_TRACK and ALL_TRACKS end tinted with the primary color and OFF with the
            // secondary one; only ONE_TRACK uses the single-repeat icon.
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the activity's playlist, the indicator and the preferences,
     * in that order; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference to disk before returning.
                editor.commit();
            }
        }
        if (toastMessage != null
            && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both playlists; in SHUFFLE the activity's playlist is reshuffled, and the
     * service's one is shuffled too unless hasSameOrder says it already matches the activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null
                    || servicePlaylist.hasSameOrder(playlist) == false))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = preferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null
            && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The Toast is made once and reused, with setText changing its message each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The preferences win, with OFF's name as the default when nothing is stored; the playlist or
     * service fallback is reached only when preferences() returns null. setRepeatMode stores the
     * constant's name(), so stored values match the enum names.
     */
    private Playlist.RepeatMode repeatMode()
    {
        SharedPreferences preferences = preferences();

        // First, try the preferences...
        Playlist.RepeatMode mode = preferences != null
            ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;

        // ...then fall back to the playlist or the service.
        if (mode == null)
        {
            mode = playlist != null
                ? playlist.repeatMode
                : (audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * The same scheme for shuffle under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode shuffleMode()
    {
        SharedPreferences preferences = preferences();

        // First, try the preferences...
        Playlist.ShuffleMode mode = preferences != null
            ? Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        // ...then fall back to the playlist or the service.
        if (mode == null)
        {
            mode = playlist != null
                ? playlist.shuffleMode
                : (audioService != null
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    private SharedPreferences preferences()
    {
        // A named preference file, separate from the activity's own getPreferences file used by
        // savePosition and refreshAdapter.
        return getSharedPreferences(
            "com.mivorio.dev725318.app789114.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private void setTotalTimeText(String timeText)
    {
        // Looked up lazily and cached in the field.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even without a title view, because the Stopped and now-playing
        // handlers compare it with no_track.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void stopBlink()
    {
        // The view is made visible so stopping does not leave the time hidden mid-blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //---- Saving/restoring last selected index
    private void savePosition()
    {
        // Stores the first fully visible row under listIndex, with NO_POSITION stored as 0, plus
        // the playlist's player state and current row.
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null)
                    {
                        // The player state is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //---- Saving/restoring last selected index


}
