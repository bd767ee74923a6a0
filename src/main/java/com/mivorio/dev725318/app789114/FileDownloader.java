package com.mivorio.dev725318.app789114;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). Every broadcast carries all extras of the request, so AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT go back to the sender. With OVERWRITE unset the data goes to a
 * ".part" file that replaces TO_PATH only when complete, so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev725318.app789114.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev725318.app789114.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev725318.app789114.extra.";

    /**
     * Cancel times by URI. A request whose TIMESTAMP is not later than its URI's cancel time is
     * cancelled, so a later request for the same URI still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because onHandleIntent would only see the cancel after
        // the download in progress had ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel time is now, which cancels every request for this
                // URI sent before it, including queued ones.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Passed on so the cancel also reaches onHandleIntent's queue, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Copies the request's extras into every broadcast built from result.
        final Intent result = new Intent().putExtras(intent);
        broadcast("DOWNLOADING", result);
        String outcome;
        File part = null;
        try {
            // A missing TO_PATH throws NullPointerException here, which ends as ERROR with no file
            // deleted.
            final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            // With OVERWRITE the data goes straight to TO_PATH, so a cancel or failure deletes
            // TO_PATH itself.
            part = intent.getBooleanExtra(EXTRA + "OVERWRITE", false) ? target : new File(target.getPath() + ".part");
            outcome = download(intent, part, result);
            // A failed rename becomes ERROR, and the ".part" file is then deleted below.
            if (outcome.equals("DOWNLOADED") && part != target && !part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
        } catch (IOException | RuntimeException e) {
            outcome = "ERROR";
            // Some exceptions carry no message; toString at least gives the class name.
            result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Removes the partial or unmoved file after CANCELLED and ERROR.
        if (!outcome.equals("DOWNLOADED") && part != null) {
            part.delete();
        }
        broadcast(outcome, result);
    }

    /**
     * Fetches the request into the file; returns "DOWNLOADED" or "CANCELLED". An HTTP status other
     * than 200 and a refused content type throw.
     */
    private String download(Intent intent, File file, Intent result) throws IOException {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as 0, so any cancel for its URI cancels it.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        final List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        // Checked before connecting, so a request cancelled while queued opens no connection.
        if (isCancelled(fromUri, timestamp)) {
            return "CANCELLED";
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // A read that stalls for 30 s throws a timeout, which ends as ERROR.
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String type = connection.getContentType();
            // Compared without parameters and in lower case, so "Audio/MPEG; charset=x" is checked
            // as "audio/mpeg"; the refused list must hold lower-case types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Refused content type " + type + ": " + fromUri);
            }
            // An unknown length or one past int range (-1) becomes 0, so TOTAL_BYTES 0 means the
            // size is unknown.
            final long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per 8 KiB buffer, so a cancel stops the download after the
                    // current read.
                    if (isCancelled(fromUri, timestamp)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    // reported starts at 0, so the first buffer is always reported, then at most
                    // one PROGRESS per 500 ms. The last bytes may go unreported, and DOWNLOADED
                    // carries no byte counts.
                    if (now - reported >= 500) {
                        reported = now;
                        // A copy, so the byte counts stay out of result and the final broadcast.
                        broadcast("PROGRESS", new Intent(result)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // >= so a cancel stamped with the request's own TIMESTAMP still cancels it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String name, Intent result) {
        final Intent broadcast = new Intent(result);
        broadcast.setAction(BROADCAST + name);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of an intent must
        // be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
