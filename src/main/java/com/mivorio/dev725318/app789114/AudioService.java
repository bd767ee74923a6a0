package com.mivorio.dev725318.app789114;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Started and bound service that plays the items of a Playlist with a MediaPlayer: bundled
 * assets, files and http(s) URLs, live streams included. Screens hand it a playlist through the
 * binder and command it by intents; it reports by local broadcasts and shows an ongoing
 * notification while it has a track. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev725318.app789114.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev725318.app789114.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev725318.app789114.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 0x306538;

    /** The instance between onCreate and onDestroy, for the static playlist hand-over. */
    private static volatile AudioService running;

    /** Where (ms) the next track to be prepared starts; set back to 0 once used. */
    public int startPosition;
    private boolean autoResume;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26. Below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a handOver runnable that runs later finds no service that is being
        // destroyed.
        running = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY plays the TRACK_INDEX extra; the paused track, or PLAY without an index while paused,
     * resumes; PLAY without an index otherwise plays the current index (the first item when there
     * is none). Any other action (START) only starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent or one with no action does nothing. START_NOT_STICKY keeps the system
            // from restarting the service with a null intent.
            return START_NOT_STICKY;
        }
        // Keeps the last player type when the extra is missing. Every state broadcast carries it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // While paused, a PLAY for the paused track resumes it instead of restarting it from
            // the beginning.
            if (playerState == PlayerState.Paused && (index == -1
                    || (playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)))) {
                resume();
            } else if (index != -1) {
                play(index);
            } else if (playlist != null) {
                // A current index of -1 or one past the end plays item 0.
                play(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next report whether the index moved. Without a playlist there is no
            // move.
            move(playlist != null && playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            move(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist the next commands act on; what is playing goes on. With auto-resume on, a
     * stopped player starts the playlist's current item at startPosition.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-resume starts only a Stopped player. A playing or paused track goes on.
        if (autoResume && playerState == PlayerState.Stopped && playlist != null
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * The title of the item being played (its uri when it has no title), "" when stopped.
     */
    public String getNowPlayingText() {
        return currentItem == null ? "" : currentItem.toString();
    }

    /**
     * The item being prepared, played or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * True once the current track is prepared: while it plays or is paused.
     */
    public boolean isPrepared() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /**
     * True when the current item comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * The playback position in ms, -1 when nothing is prepared.
     */
    public int getPosition() {
        // getCurrentPosition is asked only in a prepared state. While Preparing or Stopped, this
        // returns -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in ms, -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        final int duration = isPrepared() ? player.getDuration() : -1;
        // MediaPlayer gives -1 when no duration is known, as for live streams. Any value of 0 or
        // below becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // A seek while Preparing is ignored. startPosition is the way to start a track later.
            player.seekTo(ms);
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Told by a PlaylistManager that it loaded a playlist; may be called on any thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Told by a PlaylistManager that it expanded a playlist; the managers pass the playlist as it
     * was before expanding. May be called on any thread.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, a running service whose playlist has the same id takes the given one
     * when the item it is playing is found in it (by item, else by uri), which becomes its current
     * index; otherwise it keeps its own.
     */
    private static void handOver(final Playlist given) {
        if (given == null) {
            return;
        }
        // Posted to the main thread because the callers may be on any thread, and the service's
        // fields are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = running;
                if (service == null || service.currentItem == null || !given.isSameAs(service.playlist)) {
                    return;
                }
                int index = given.indexOf(service.currentItem);
                if (index == -1) {
                    // An item found by its uri alone, such as one whose title differs, still
                    // counts.
                    index = given.indexOfUri(service.currentItem.uri);
                }
                if (index != -1) {
                    given.setCurrentIndex(index);
                    // The new playlist gets the current state, since setPlayerState only updates
                    // the playlist held at that time.
                    given.playerState = service.playerState;
                    service.playlist = given;
                }
            }
        });
    }

    /**
     * Plays the item at index from its start (or startPosition): TRACK_CHANGED, the now-playing
     * text and Preparing are broadcast, then Playing once it is prepared.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so its listeners cannot fire for the new track.
        releasePlayer();
        // The index and item are set before TRACK_CHANGED, so receivers read the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setPlayerState(PlayerState.Preparing);

        player = new MediaPlayer();
        // Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or empty folder uses
                // the uri as it is.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    descriptor.close();
                }
            } else {
                // A path, a file: URI or an http(s) URL
                player.setDataSource(currentItem.uri);
            }
            // Preparing asynchronously keeps network sources off the main thread. onPrepared
            // follows, or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "could not open " + currentItem.uri, e);
            fail();
        }
    }

    /**
     * After PREVIOUS or NEXT: a player that has a track plays the new current item; a stopped one
     * reports the move, then its Stopped state again, on which the screens redraw their rows.
     */
    private void move(boolean moved) {
        if (!moved) {
            // No move means nothing is broadcast.
            return;
        }
        if (playerState == PlayerState.Stopped) {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            // Stopped is sent again so the screens redraw their rows after the move.
            setPlayerState(PlayerState.Stopped);
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Only called while Paused, when player holds a prepared track.
        player.start();
        setPlayerState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // currentItem is cleared first, so the broadcast now-playing text is "".
        setPlayerState(PlayerState.Stopped);
        broadcastNowPlayingText();
        // A service that is also bound stays alive until its clients unbind.
        stopSelf();
    }

    /**
     * Stops, then broadcasts ERROR, so a screen's title keeps the message.
     */
    private void fail() {
        // The title is read before stop clears currentItem. Afterwards it would be "".
        final String title = getNowPlayingText();
        stop();
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start. startPosition is then reset, so only the first prepared
        // track uses it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * A finished track moves on by the repeat and shuffle modes; at the end of the list the player
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A next with reason COMPLETED applies the repeat and shuffle modes. false means the end
        // of the list.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts the new state; while there is a track the service stays in the foreground with
     * its notification.
     */
    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // Keeps the playlist's state in step for the screens that hold the playlist.
            playlist.playerState = state;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (state == PlayerState.Stopped) {
            // Removes the notification. Every other state reposts it under the same id, refreshing
            // its title.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * The notification shows the now-playing text; its tap opens the playlist's screen with
     * fromNotification=true.
     */
    private Notification buildNotification() {
        // setOnlyAlertOnce keeps the repost on each state change from alerting again.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.name != null ? playlist.name : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            // NEW_TASK is required to start an activity from a service. SINGLE_TOP reuses an
            // instance already on top.
            final Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT replaces the extras of the
            // PendingIntent already held under request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText() {
        final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, since every category on the
        // intent has to be in the filter.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
