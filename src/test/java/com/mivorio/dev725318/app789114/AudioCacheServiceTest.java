/*
 * Tests AudioCacheService against a local HttpServer that serves a fixed 20000-byte pattern, with
 * the service built by a Robolectric ServiceController and given intents by calling onStartCommand
 * directly. Results are read back as local broadcasts collected in received. Robolectric does not
 * run the helper services the cache service starts, so routeStartedServices hands each recorded
 * intent to one real instance per helper class. await repeats that routing and idles the main
 * looper until the wanted broadcast arrives or ten seconds pass. setUp resets the statically
 * registered maps; tearDown destroys every service and helper and stops the server.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives AudioCacheService by its intents and the calls the screens make once bound, against a
 * local HTTP server. Its helper services are started from the intents it records, on real
 * instances, until the awaited broadcast arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev725318.app789114.";
    private static final String INDEX = "audio_cache.dat";
    private static final String OTHER = "Audio306538_cache.dat";
    /**
     * Body served for every audio path; setUp fills it with i cast to byte, so a truncated or
     * reordered copy does not compare equal.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await removes the one it returns, so a later await for the same
     * action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * One live instance per helper service class, created on first use by routeStartedServices and
     * destroyed in tearDown.
     */
    private final Map<Class<? extends Service>, Service> helpers = new LinkedHashMap<>();
    /**
     * Every cache service created in this test, in order; start sends intents to the last one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Holds the slow.mp3 response half-way until counted down; tearDown counts it down so no
     * server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests that reach the server, used to show a cached file is not fetched twice.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Start ids keep rising across all onStartCommand calls, cache service and helpers alike.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Downloads are written under the external storage directory, which the first test checks,
        // so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sets the statically registered map for both index names to null so a map left by an
        // earlier test is not picked up.
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService.registerMap(OTHER, null);
        // missing.mp3: 404; page.mp3: an HTML page; slow.mp3: stops half-way until released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is the full 20000 bytes, but the body goes out in two writes of 10000
            // so slow.mp3 can stall between them.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // Waits at most ten seconds, then sends the rest even if never released.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 10000, AUDIO.length - 10000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the second half of the body is then not written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Port 0 lets the system choose a free port; base uses the one actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Listing CATEGORY_DEFAULT lets broadcasts carrying that category match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The download helper's error has its own action; await reaches it with a name containing
        // a dot.
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created after the receiver is registered so every broadcast from creation on is
        // captured.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Released first so a blocked slow.mp3 handler can finish before the server stops.
        release.countDown();
        // LocalBroadcastManager is a static singleton: receivers left registered would hear the
        // next test's broadcasts.
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        for (Service helper : helpers.values()) {
            helper.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndTheIndexIsSavedAndLoadedBack() throws Exception {
        // Opening INDEX before the download lets the file be recorded and saved in it, which the
        // SAVED broadcast confirms.
        service.switchCache(INDEX);
        String url = base + "track.mp3";
        start("DOWNLOAD", P + "extra.FROM_URI", url);

        // The file lands under external storage, keeps the .mp3 extension and holds all 20000
        // bytes in order.
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(path, path.startsWith(Environment.getExternalStorageDirectory().getPath()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(INDEX, await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the service and resetting the static map makes the new service read INDEX
        // back from storage rather than reuse the map in memory.
        services.get(0).destroy();
        services.clear();
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService reopened = startCacheService();
        reopened.switchCache(INDEX);
        assertEquals(INDEX, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(reopened.getItem(url).saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, reopened.getItem(url).state);
        assertEquals(path, reopened.getPath(url));
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndStaysCachedOnceACacheIsOpenedAndDeleteRemovesIt() throws Exception {
        String url = base + "track.mp3";
        start("DOWNLOAD", P + "extra.FROM_URI", url);
        // No cache is open here, yet the download completes.
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // The repeat request answers ALREADY_IN_CACHE with the same path; the server saw only the
        // first request and the service has left the foreground.
        start("DOWNLOAD", P + "extra.FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The first cache opened keeps what was downloaded before it.
        service.switchCache(INDEX);
        assertTrue(service.isCached(url));

        // DELETE removes the file and clears saved on the item.
        start("DELETE", P + "extra.FROM_URI", url);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).saved);
    }

    @Test
    public void notFoundAndRefusedTypeEndInError() throws Exception {
        // Each case pairs a path with text the error must contain: the status code for the missing
        // file, the content type for the HTML page.
        String[][] cases = {{"missing.mp3", "404"}, {"page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            start("DOWNLOAD", P + "extra.FROM_URI", url);
            String message = await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadInProgress() throws Exception {
        String url = base + "slow.mp3";
        start("DOWNLOAD", P + "extra.FROM_URI", url);
        // DOWNLOADING means the transfer is under way, held on the latch, before the cancel is
        // sent.
        await("DOWNLOADING");
        service.cancelDownload(url);
        // Intents started by the cancel are routed to helpers before the latch lets the server
        // finish the body.
        routeStartedServices();
        release.countDown();

        String status;
        // STATUS_CHANGE can arrive with other statuses first; the loop waits for CANCELLED, and
        // each await fails after ten seconds.
        do {
            status = await("STATUS_CHANGE").getStringExtra(P + "extra.STATUS");
        } while (!"CANCELLED".equals(status));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        // The partial file is removed after cancelling.
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void aDownloadThatFailsAfterAnotherCacheIsOpenedEndsAndCanBeAskedForAgain() throws Exception {
        service.switchCache(INDEX);
        // OTHER gets its own registered map so switchCache(OTHER) has one to use.
        AudioCacheService.registerMap(OTHER, new AudioCacheMap(null));
        String url = base + "missing.mp3";
        start("DOWNLOAD", P + "extra.FROM_URI", url);
        // The download helper runs only when await routes its intent, so the cache is switched
        // before the download starts and fails.
        service.switchCache(OTHER);

        await("FileDownloader.broadcast.ERROR");
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the failure the same url can be queued again in the now current cache.
        start("DOWNLOAD", P + "extra.FROM_URI", url);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
    }

    @Test
    public void missingIndexIsAnErrorAndMergeBringsInAnotherIndex() throws Exception {
        // Loading an index file that does not exist broadcasts ERROR with an empty FILE extra.
        start("LOAD_CACHE", P + "extra.FILENAME", "none.dat");
        assertEquals("", await("ERROR").getStringExtra(P + "extra.FILE"));

        String url = base + "other.mp3";
        // Builds a one-entry index for url, marked saved, and writes it under OTHER in app storage
        // for loadAndMerge to read.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName(url, other.createFileName(url));
        other.setSaved(url, true);
        other.write(app, OTHER);
        service.loadAndMerge(OTHER);
        assertEquals(OTHER, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(url));
        assertTrue(service.getItem(url).saved);

        // The source file is deleted and never merged again.
        long end = System.currentTimeMillis() + 10000;
        // The file is polled for up to ten seconds because its deletion is not seen at once.
        while (app.getFileStreamPath(OTHER).exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath(OTHER).exists());
        // A second merge of the deleted file starts no service at all.
        service.loadAndMerge(OTHER);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private AudioCacheService startCacheService() {
        // create() runs onCreate only; intents come later through start.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Intents go to the most recently created service, each with a new start id.
        services.get(services.size() - 1).get().onStartCommand(intent.putExtra(extra, value), 0, ++startId);
    }

    /**
     * Hands each intent the services started to one real instance per helper service.
     */
    private void routeStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Instances are reused per class, so a helper keeps its state across intents as one
            // running service would.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Service helper = helpers.get(type);
            if (helper == null) {
                helper = Robolectric.buildService(type).create().get();
                helpers.put(type, helper);
            }
            helper.onStartCommand(started, 0, ++startId);
        }
    }

    /**
     * Runs started services and the main looper until an AudioCache broadcast of this name (or
     * another one, named from its class on) arrives, and takes it out of the received list.
     */
    private Intent await(String name) throws Exception {
        // A name with a dot is taken relative to P, e.g. FileDownloader.broadcast.ERROR; any other
        // name is an AudioCache broadcast.
        String action = name.contains(".") ? P + name : P + "AudioCache.broadcast." + name;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass routes newly started helper intents and idles the main looper so posted
            // work and broadcasts run, then scans received.
            routeStartedServices();
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing during the loop is allowed only because the method returns at once.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("No " + name + " broadcast");
        return null;
    }
}
