package com.mivorio.dev725318.app789114;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTCAST v1 server: the page 7.html beside the stream
 * holds one line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title" (the title may contain commas) wrapped in HTML. Executed with the stream URL; a page
 * that cannot be read or holds no such line calls onError with that URL, or onPostExecute with no
 * info when the callback has no onError of its own.
 */
public class MetadataTask extends PendingTask<String> {

    /**
     * Told, on the main thread, what the server reported.
     */
    public interface MetadataTaskCallback {
        void onPostExecute(MetadataTask task, TrackInfo info);

        /**
         * The status page of the stream at url could not be read. Not overridden, the failure
         * comes to onPostExecute with a null info instead.
         */
        default void onError(String url) {
        }
    }

    /**
     * Listener for a status lookup: onError gets the stream URL and a negative error code.
     */
    public interface TrackListener {
        void onLoaded(TrackInfo info);

        void onError(String url, int errorCode);
    }

    /**
     * Six numeric fields, then the rest of the line as the title, so commas in the title survive.
     * At most 9 digits keeps parseInt within int range. MULTILINE lets ^ and $ match at each line.
     */
    private static final Pattern STATUS_LINE =
            Pattern.compile("^\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)$",
                    Pattern.MULTILINE);
    /** A status page is a few hundred bytes; more is not one (a server may send the stream). */
    private static final int MAX_PAGE = 16 * 1024;

    private final MetadataTaskCallback callback;

    public MetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo read(String streamUrl) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTCAST v1 sends the stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return parse(readPage(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
                // Checked after each buffer, so at most MAX_PAGE plus 4096 bytes are read before
                // giving up.
                if (page.size() > MAX_PAGE) {
                    throw new IOException("not a status page");
                }
            }
            // Decoded as UTF-8; bytes that are not valid UTF-8 become replacement characters, not
            // errors.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static TrackInfo parse(String page) throws IOException {
        // Tags become line breaks, so ^ can match a status line that sits right after a tag. find
        // takes the first matching line.
        Matcher m = STATUS_LINE.matcher(page.replaceAll("<[^>]*>", "\n"));
        if (!m.find()) {
            throw new IOException("no status line");
        }
        @SuppressWarnings("deprecation")
        TrackInfo info = new TrackInfo(Html.fromHtml(m.group(7).trim()).toString());
        info.currentListeners = Integer.parseInt(m.group(1));
        info.status = Integer.parseInt(m.group(2));
        info.peakListeners = Integer.parseInt(m.group(3));
        info.maxListeners = Integer.parseInt(m.group(4));
        info.uniqueListeners = Integer.parseInt(m.group(5));
        info.bitrate = Integer.parseInt(m.group(6));
        return info;
    }

    @Override
    protected void onRead(TrackInfo info) {
        callback.onPostExecute(this, info);
    }

    @Override
    protected void onFailed(String url) {
        // Without its own onError the callback learns of the failure only as a null info.
        if (handlesErrors(callback, MetadataTaskCallback.class)) {
            callback.onError(url);
        } else {
            callback.onPostExecute(this, null);
        }
    }
}
