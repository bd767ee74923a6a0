/*
 * Checks AudioService's playback states through the same intents the screens send, with
 * ShadowMediaPlayer timing each source. Each test gets a new service holding a three-track
 * playlist A, B, C. send delivers an intent and idles the main looper, play also advances 10 ms so
 * preparation ends, and playFor moves the clock on. The receiver flattens broadcasts into events
 * as state names, "text:" entries and "error:" messages, so a whole sequence is compared as one
 * string.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService by its intents, as the screens do, and checks its broadcasts. Every source
 * prepares in 10 ms and plays for 1 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix so actions compare by short name; any other action is
            // ignored.
            final String action = intent.getAction().replace("com.mivorio.dev725318.app789114.broadcast.", "");
            if (action.equals("STATE_CHANGED")) {
                events.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                events.add("text:" + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            } else if (action.equals("ERROR")) {
                events.add("error:" + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The test keeps the playlist to read its current index, which the service moves.
        playlist = playlist("A", "B", "C");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Builds file entries "/music/<title>.mp3" typed "file"; every playlist built here has the id
     * "list", which the loaded-playlist test depends on.
     */
    private static Playlist playlist(String... titles) {
        final String[] files = new String[titles.length];
        final String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "/music/" + titles[i] + ".mp3";
            types[i] = "file";
        }
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", null);
        builder.activityClassName = "com.mivorio.dev725318.app789114.Audio306538";
        return builder.addEntries(files, titles, null, types).build();
    }

    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no track extra, so the action applies to the current track.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Calls onStartCommand directly, then idles the main looper so broadcasts and posted work
        // run.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
        // The extra 10 ms lets preparation finish, so playback has started when play returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Plays on for ms of the main looper's clock. */
    private void playFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playingATrackBroadcastsPreparingThenPlayingWithItsTitle() {
        play(1);

        // The now-playing text is broadcast before the states Preparing then Playing.
        assertEquals("[text:B, Preparing, Playing]", events.toString());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void aBundledTrackIsOpenedInThePlaylistsAssetsFolder() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("assets", null);
        builder.folder = "Audio306538";
        service.setPlaylist(builder.addEntries(new String[] {"chime.wav"}, new String[] {"Chime"}, null,
                new String[] {"asset"}).build());
        play(0);

        // An asset entry in a builder with a folder plays like a file entry.
        assertEquals("[text:Chime, Preparing, Playing]", events.toString());
    }

    @Test
    public void pauseThenPlayResumesAndStopStops() {
        play(0);
        // Position stops while paused: 400 ms played, 400 ms paused, and the resumed position is
        // still 400.
        playFor(400);
        send(service.getPauseAction(), -1);
        playFor(400);
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
        send(service.getStopAction(), -1);

        // Stop clears the now-playing text after the Stopped state, leaving no current item and a
        // position of -1.
        assertEquals("[text:A, Preparing, Playing, Paused, Playing, Stopped, text:]", events.toString());
        assertEquals(null, service.getCurrentItem());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrapOnlyWhenRepeatingAll() {
        play(0);
        // Without repeat, previous at index 0 stays at 0, and next at the last index 2 stays at 2.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("C", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, next from the last track wraps to 0 and previous from the first wraps
        // to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        // With shuffle on, three nexts visit each track once and return to the start, and the
        // service's item follows the playlist index.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            visited.add(playlist.getCurrentIndex());
            send(service.getNextAction(), -1);
        }
        assertTrue(visited.containsAll(java.util.Arrays.asList(0, 1, 2)));
        assertEquals(visited.get(0).intValue(), playlist.getCurrentIndex());
        assertEquals(playlist.getItem(visited.get(0)), service.getCurrentItem());
    }

    @Test
    public void aFinishedLastTrackStopsReplaysOrWrapsByRepeatMode() {
        // Last two events per mode, in RepeatMode.values() order: stop, replay C, or wrap to A.
        final String[] expected = {"[Stopped, text:]", "[text:C, Preparing]", "[text:A, Preparing]"};
        final Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int m = 0; m < modes.length; m++) {
            service.setRepeatMode(modes[m]);
            play(2);
            // 1000 ms takes track C, the last one, to its end.
            playFor(1000);
            assertEquals(modes[m].name(), expected[m], events.subList(events.size() - 2, events.size()).toString());
        }
    }

    @Test
    public void aSourceThatFailsToPrepareBroadcastsAnError() {
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player the service creates so the test can make it fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        send(service.getPlayAction(), 1);
        // The error fires before preparation ends, since send idles without advancing the 10 ms.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The failure stops playback and clears the text, then broadcasts an error naming the
        // track.
        assertEquals("[text:B, Preparing, Stopped, text:, error:Could not play B]", events.toString());
    }

    @Test
    public void aLoadedPlaylistWithTheSameIdIsTakenOnlyWhenItHoldsThePlayingTrack() {
        play(1);
        // An empty playlist with the same id lacks the playing track, so the service keeps its
        // own.
        final Playlist shell = new Playlist.PlaylistBuilder("list", null).build();
        AudioService.onPlaylistExpanded(shell);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());

        final Playlist loaded = playlist("C", "B", "A");
        // C, B, A still holds B, the playing track, so the service takes it and the index moves to
        // B's new position, 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());

        // B has moved to index 2 and its title changed, yet it is still matched, so the title does
        // not decide the match and the index becomes 2.
        final Playlist reordered = playlist("X", "A", "B");
        reordered.getItem(2).title = "B, renamed";
        AudioService.onPlaylistLoaded(reordered);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reordered, service.getPlaylist());
        assertEquals(2, reordered.getCurrentIndex());
    }
}
