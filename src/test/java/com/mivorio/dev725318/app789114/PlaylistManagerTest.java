/*
 * Runs the same two scenarios against each of the four playlist manager services, built directly
 * with Robolectric and fed intents through onStartCommand. Action and broadcast names come from
 * each service's simple name, with underscores turned into dots under the app package, while all
 * extras share one fixed prefix. A local receiver collects the broadcasts into a list, and
 * awaitBroadcast idles the main looper until a matching one appears, then removes it so later
 * waits see only newer reports. The first test writes an unparsable playlist file and expects a
 * not-loaded report with ERROR_LOADING. The second checks that a cancel turns the expansion and
 * the load queued after it into one cancelled ERROR each.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What the four screens' playlist managers do alike, driven by their intents: the status a load
 * that gives no playlist reports, and a cancel's end of the jobs queued after it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager reads its extras under this one prefix, while its actions and broadcasts carry
     * the manager's own name.
     */
    private static final String EXTRA = "com.mivorio.dev725318.app789114.PlaylistManager.extra.";
    private static final String FILENAME = "playlist.json";

    /**
     * The name pattern labels each run with the manager class, so a failure shows which of the
     * four managers it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{Audio306538_PlaylistManager.class}, {Audio320843_PlaylistManager.class},
                {Audio337028_PlaylistManager.class}, {Audio338013_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<? extends IntentService> controller;
    private int startId;

    public PlaylistManagerTest(Class<? extends IntentService> type) {
        this.type = type;
        // Example: Audio306538_PlaylistManager gives
        // "com.mivorio.dev725318.app789114.Audio306538.PlaylistManager.", to which "action." or
        // "broadcast." plus a name is appended.
        prefix = "com.mivorio.dev725318.app789114." + type.getSimpleName().replace("_", ".") + ".";
    }

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches only intents whose categories it lists all of, so adding DEFAULT lets
        // broadcasts that carry the default category through; broadcasts without categories still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs only onCreate; each send then calls onStartCommand, and the IntentService
        // hands that intent to its worker thread, so results come back later as broadcasts.
        controller = Robolectric.buildService(type).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Unregistering keeps this instance's receiver from collecting broadcasts once the test is
        // over.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void aFileThatGivesNoPlaylistIsNotLoadedAndEndsInALoadError() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // LOAD reads the file written just above, which send names through the FILENAME extra.
        send("LOAD");
        assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));

        // Only this manager is also given a saved playlist with an empty track list, which must
        // end in the same status as the unparsable file.
        if (type == Audio338013_PlaylistManager.class) {
            // This manager takes a playlist without tracks for no playlist.
            new Playlist.PlaylistLoader(new Playlist(new ArrayList<>())).save(app, FILENAME);
            send("LOAD");
            assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));
        }
    }

    @Test
    public void aCancelEndsEachLaterExpansionAndLoadWithOneCancelledReport() throws Exception {
        final Playlist playlist = new Playlist(new ArrayList<>(Collections.singletonList(
                new AudioItem("chime.wav", "Chime", null, AudioItem.TrackType.ASSET))));
        playlist.id = "playlist";
        new Playlist.PlaylistLoader(playlist).save(app, FILENAME);
        send("LOAD");
        // Waiting here means the first load has finished, so only the expansion and load sent
        // after the cancel can be reported as cancelled.
        await("PLAYLIST_LOADED");

        send("CANCEL");
        send("EXPAND");
        send("LOAD");

        // The errors are awaited in the order they were sent, expansion first, then load; each
        // await removes the broadcast it matched, so the second await finds a different ERROR.
        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        assertEquals("CANCELLED_LOADING", status(await("ERROR")));
    }

    private void send(String action) {
        // Each call passes a fresh, rising startId, 1 for the first send, 2 for the next, and so
        // on across the test.
        controller.get().onStartCommand(new Intent(prefix + "action." + action, null, app, type)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 0, ++startId);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent await(String name) throws InterruptedException {
        // Turns a short name such as "ERROR" into the full broadcast action of the manager under
        // test.
        return awaitBroadcast(broadcasts, prefix + "broadcast." + name);
    }

    /**
     * Runs the main looper until a broadcast of this action is among those received (20 s at
     * most), and takes it out of them.
     */
    static Intent awaitBroadcast(List<Intent> broadcasts, String action) throws InterruptedException {
        // Removing the intent inside the for-each loop is followed at once by return, so the
        // iterator is never used after the list changes.
        final long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the null below is never returned; Java still needs a return after the
        // loop.
        fail("no " + action + " broadcast; got " + broadcasts);
        return null;
    }
}
