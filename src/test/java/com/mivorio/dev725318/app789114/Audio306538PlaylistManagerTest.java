/*
 * Tests Audio306538_PlaylistManager by calling onStartCommand directly on a Robolectric service
 * controller with LOAD, EXPAND and CANCEL intents, and by collecting the broadcasts it sends
 * through LocalBroadcastManager. setUp registers the receiver before creating the service, and
 * tearDown releases any held feed request before stopping the server and destroying the service. A
 * local HttpServer answers from the stubs/content directory, and two latches let a test hold the
 * feed's answer back until a cancel has been sent. Tests hand playlists to the manager and read
 * its result through its static setSharedPlaylist and getSharedPlaylist.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives Audio306538_PlaylistManager by its intents and checks its broadcasts. Expansions read
 * the app's own Audio306538 arrays, whose feed is stubs/content served on port 8806.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio306538PlaylistManagerTest {
    /**
     * Action and broadcast names are built on PREFIX, while extra keys are built on EXTRA, which
     * has no Audio306538 part.
     */
    private static final String PREFIX = "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev725318.app789114.PlaylistManager.extra.";
    private static final String FILENAME = "Audio306538_playlist.json";
    private static final String ID = "Audio306538/playlist_789114_725318_306538";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper; await looks through
     * it for a named broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the server thread once it has received a held feed request, so the test
     * knows the fetch is in progress.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * Lets a held feed request go on; counted down in tearDown, otherwise the server gives up
     * waiting after 30 s.
     */
    private final CountDownLatch feedReleased = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile boolean holdFeed;
    private ServiceController<Audio306538_PlaylistManager> controller;
    private HttpServer server;
    /**
     * Incremented on each send so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are captured; any other broadcast from the manager is
        // not recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent carrying a category only matches a filter that lists it, so DEFAULT is added
        // for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; each start goes through send, which calls onStartCommand itself.
        controller = Robolectric.buildService(Audio306538_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        // Released first so a request still held by the cancel test stops waiting before the
        // server is stopped.
        feedReleased.countDown();
        if (server != null) {
            server.stop(0);
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Serves stubs/content on 127.0.0.1:8806; with holdFeed set, the feed's answer waits. */
    private void serveContent() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8806), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/content, so /podcast/feed.xml reads
            // stubs/content/podcast/feed.xml.
            final File file = new File("stubs/content", exchange.getRequestURI().getPath());
            // Only a file named feed.xml is held, and only when holdFeed is set; every other file
            // is answered at once.
            if (holdFeed && file.getName().equals("feed.xml")) {
                feedRequested.countDown();
                try {
                    // The 30 s bound keeps a held request from blocking forever; an interrupt
                    // restores the thread's flag and the file is still served.
                    feedReleased.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (file.isFile()) {
                final byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    private void send(Intent intent) {
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Runs the main looper until the manager's broadcast arrives (20 s at most). */
    private Intent await(String name) throws InterruptedException {
        // Uses PlaylistManagerTest's helper on the same broadcast list, with the full broadcast
        // name.
        return PlaylistManagerTest.awaitBroadcast(broadcasts, PREFIX + "broadcast." + name);
    }

    /** As Audio306538 asks for an expansion: a shell with its id, the arrays, the file. */
    private void expand(boolean save) {
        // The shell carries only the id; publishing it as the shared playlist before EXPAND gives
        // the manager the playlist whose id the expanded broadcast reports.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        Audio306538_PlaylistManager.setSharedPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING decides whether a PLAYLIST_SAVED broadcast follows the expansion.
        send(new Intent(PREFIX + "action.EXPAND", null, app, Audio306538_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio306538_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio306538_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio306538_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio306538_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadingAMissingFileIsNotLoadedWithStatusNotFound() throws Exception {
        // No playlist file exists in a fresh test app, so the load ends in PLAYLIST_NOT_LOADED
        // with status NOT_FOUND.
        send(Audio306538_PlaylistManager.createLoadIntent(app, FILENAME));

        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandingPutsTheFeedsEpisodesAmongThePlainEntriesAndSavesWhatLoadingGivesBack() throws Exception {
        serveContent();
        expand(true);

        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audio306538_PlaylistManager.getSharedPlaylist();
        final List<String> tracks = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            final AudioItem item = expanded.getItem(i);
            tracks.add(item.trackType + " " + item.title + " " + item.uri);
        }
        // Six items in this order, each as type, title and uri: the two bundled assets, the remote
        // file, the live stream, then the feed's two episodes.
        assertEquals("[ASSET Chime Audio306538/chime.wav, ASSET Tone Audio306538/tone.wav,"
                + " FILE Remote file http://localhost:8806/files/remote.wav,"
                + " STREAM Live stream http://localhost:8806/live/stream.mp3,"
                + " FILE Episode 1 http://localhost:8806/podcast/episode1.wav,"
                + " FILE Episode 2 http://localhost:8806/podcast/episode2.wav]", tracks.toString());
        // Item 5 is Episode 2; its description keeps the markup as literal text.
        assertEquals("A <b>higher</b> tone.", expanded.getItem(5).description);
        assertEquals(FILENAME, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Loading the saved file must give back a new Playlist object that matches the expanded
        // one, description included.
        send(Audio306538_PlaylistManager.createLoadIntent(app, FILENAME));
        await("PLAYLIST_LOADED");
        final Playlist loaded = Audio306538_PlaylistManager.getSharedPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals("A <b>higher</b> tone.", loaded.getItem(5).description);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStaleAndNotUsed() throws Exception {
        final Playlist shared = new Playlist.PlaylistBuilder(ID, null).build();
        new Playlist.PlaylistLoader(shared).save(app, FILENAME);
        // The file is made 120000 ms old, twice the 60000 ms maximum age sent with the load.
        assertTrue(app.getFileStreamPath(FILENAME).setLastModified(System.currentTimeMillis() - 120000));
        Audio306538_PlaylistManager.setSharedPlaylist(shared);

        send(new Intent(PREFIX + "action.LOAD", null, app, Audio306538_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));

        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
        // A stale file leaves the shared playlist as the very same object.
        assertSame(shared, Audio306538_PlaylistManager.getSharedPlaylist());
    }

    @Test
    public void cancelDuringAnExpansionStopsTheFetchAndEndsCancelled() throws Exception {
        holdFeed = true;
        serveContent();
        expand(false);
        // Waits until the server is holding the feed request, so the CANCEL below arrives while
        // the fetch is still open.
        assertTrue(feedRequested.await(20, TimeUnit.SECONDS));

        send(new Intent(PREFIX + "action.CANCEL", null, app, Audio306538_PlaylistManager.class));

        // Arrives while the server still holds the feed back: the wait for it was cut short.
        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
    }

    @Test
    public void anUnreachableFeedEndsInAnExpansionError() throws Exception {
        // No server is started here, so the feed request on port 8806 fails and the expansion ends
        // with ERROR_EXPANDING.
        expand(false);

        assertEquals("ERROR_EXPANDING", status(await("ERROR")));
    }
}
