/*
 * Exercises three background tasks that read track information and report through callbacks on the
 * main looper. MetadataTask parses a status page served beside a stream; AssetInfoTask and
 * StreamInfoTask read tags through MediaMetadataRetriever. Each callback sets result or errorUrl
 * and then done, and await idles the main looper until the condition holds. A local HttpServer on
 * a system-chosen port serves the status page at /live/7.html beside the stream path
 * /live/stream.mp3, and the tag tests register metadata or an exception with the Robolectric
 * retriever shadow for a given data source. SetRingtoneServiceTest also uses await as its general
 * wait.
 */
package com.mivorio.dev725318.app789114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Only serveStatusPage creates it; tests that serve nothing leave it null, which stopServer
     * checks.
     */
    private HttpServer server;
    private TrackInfo result;
    private String errorUrl;
    /**
     * Set by whichever callback ran, success or error; the tests that run a second task reset it
     * to false before starting that task.
     */
    private boolean done;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Idles the main looper, where task results arrive, until done holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // after the deadline, assertTrue checks it one last time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Serves page as the 7.html beside a stream and returns the stream's URL. */
    private String serveStatusPage(String page) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    private void runMetadataTask(String streamUrl) throws InterruptedException {
        new MetadataTask(new MetadataTask.MetadataTaskCallback() {
            @Override
            public void onPostExecute(MetadataTask task, TrackInfo info) {
                result = info;
                // done is set after result, so a wait on done sees the result already stored.
                done = true;
            }

            @Override
            public void onError(String url) {
                errorUrl = url;
                done = true;
            }
        }).execute(streamUrl);
        await(() -> done);
    }

    private PendingTask.PendingTaskCallback tagCallback() {
        return new PendingTask.PendingTaskCallback() {
            @Override
            public void onPostExecute(PendingTask task) {
                result = task.getTrackInfo();
                done = true;
            }

            @Override
            public void onError(String url) {
                errorUrl = url;
                done = true;
            }
        };
    }

    @Test
    public void statusPageBesideStreamFillsEveryField() throws Exception {
        String stream = serveStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Tom &amp; Jerry - Song, Part 2</body></html>");
        runMetadataTask(stream);

        assertNull(errorUrl);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Tom & Jerry - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void pageWithoutStatusLineReportsStreamUrl() throws Exception {
        // The body has no comma-separated status line, so the task must call onError with the
        // stream URL and never set a result.
        String stream = serveStatusPage("<html><body><h1>SHOUTcast Administrator</h1>"
                + "<p>Stream is up at 128 kbps</p></body></html>");
        runMetadataTask(stream);

        assertNull(result);
        assertEquals(stream, errorUrl);
    }

    @Test
    public void assetTaskHandsBackRegisteredTagsOrNullWhenNone() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio306538/chime.wav");
        // The registered tags are keyed by this data source, made from the descriptor, its start
        // offset and its length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(tagCallback()).execute(afd);
        await(() -> done);

        assertNull(errorUrl);
        assertEquals("Song", result.getSongTitle());
        assertEquals("Artist", result.artist);
        assertEquals("Album", result.album);
        assertEquals("1999", result.year);

        // A file without tags: the callback gets a task whose info is null.
        done = false;
        // A fresh openFd gives a new descriptor that none of the registered tags match; the task
        // still ends through onPostExecute, with null info.
        new AssetInfoTask(tagCallback()).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio306538/chime.wav"));
        await(() -> done);
        assertNull(errorUrl);
        assertNull(result);
    }

    @Test
    public void unreadableStreamReportsItsUrlOrFinishesWithNoInfo() throws Exception {
        String url = "http://127.0.0.1:9/missing.mp3";
        // The shadow throws the registered IllegalArgumentException when this URL is set as the
        // source, so the failure does not depend on the network.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        new StreamInfoTask(tagCallback()).execute(url);
        await(() -> done);

        assertNull(result);
        assertEquals(url, errorUrl);

        // A callback without its own onError gets the failure as a finished read with no info.
        done = false;
        // result gets a non-null value first, so the null assert below proves the callback
        // overwrote it.
        result = TrackInfo.none();
        // The lambda implements only onPostExecute; the test expects the failure to come through
        // it with null info instead of through onError.
        new StreamInfoTask(task -> {
            result = task.getTrackInfo();
            done = true;
        }).execute(url);
        await(() -> done);
        assertNull(result);
    }
}
