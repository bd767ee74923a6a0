/*
 * Runs one index load per intent on the IntentService worker thread. The file goes through
 * AudioCacheMap.read, and the map is registered with AudioCacheService only if onDestroy has not
 * run meanwhile. The single local broadcast it sends carries the outcome word in its action.
 */
package com.mivorio.dev725318.app789114;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME and registers the map read with
 * AudioCacheService.registerMap under that name. Reports LOADED, FILE_NOT_FOUND, CANCELLED (the
 * service was stopped during the load) or ERROR (ERROR_MESSAGE), each with FILENAME and
 * MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev725318.app789114.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev725318.app789114.extra.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final Intent broadcast = new Intent();
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        String outcome;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map read after the service was stopped is dropped, not
            // registered.
            if (stopped) {
                outcome = "CANCELLED";
            }
            else {
                AudioCacheService.registerMap(filename, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before the IOException branch because it is a subclass; this outcome carries
            // no message.
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            outcome = "ERROR";
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        // For example, a load that registers its map sends the action BROADCAST + "LOADED".
        broadcast.setAction(BROADCAST + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
