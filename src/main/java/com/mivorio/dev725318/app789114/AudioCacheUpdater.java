package com.mivorio.dev725318.app789114;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED: KEY downloaded to PATH) in the cache index
 * AUDIO_CACHE_FILENAME, which is not the open one: in the map registered under that name if there
 * is one, else in a map read from the file (or a new one), and writes the file. Started as a
 * foreground service. Reports SAVED, CANCELLED (the service was stopped first) or ERROR
 * (ERROR_MESSAGE), each with all extras of the request, so KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT go back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev725318.app789114.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.mivorio.dev725318.app789114.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev725318.app789114.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same id and notification as AudioCacheSaver, so the two show as one
        // notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped with no broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        // All request extras are copied, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back unchanged.
        final Intent broadcast = new Intent().putExtras(intent);
        String outcome;
        try {
            AudioCacheMap map = AudioCacheService.lookupMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // This new map is not registered. It exists only in the file written below.
                    map = new AudioCacheMap(null);
                }
            }
            if (stopped) {
                outcome = "CANCELLED";
            }
            else {
                // Only the file name is stored, and getPath puts the cache folder in front. A
                // missing PATH throws NullPointerException, which is reported as ERROR. A changed
                // name deletes the old file.
                map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                map.setSaved(key, true);
                // Set on the item, not through setStatus: the listeners of a registered map may
                // be the service's, which are not to be called from this thread.
                map.getItem(key).state = CacheItem.CacheState.DOWNLOADED;
                map.write(this, filename);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            outcome = "ERROR";
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        broadcast.setAction(BROADCAST + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
