package com.mivorio.dev725318.app789114;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache index file.
 * Started as a foreground service. Reports SAVED, CANCELLED (the service was stopped before the
 * write) or ERROR (ERROR_MESSAGE; also when no map is registered), each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev725318.app789114.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.mivorio.dev725318.app789114.extra.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they run in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started in the
        // foreground must call startForeground soon after it starts. The same id keeps it to one
        // notification.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        String outcome;
        try {
            final AudioCacheMap map = AudioCacheService.lookupMap(filename);
            if (map == null) {
                // A missing map becomes an ERROR through the catch below, with this message as
                // ERROR_MESSAGE.
                throw new IOException("No cache map registered for " + filename);
            }
            // Checked only before the write. A write that has already begun completes.
            if (stopped) {
                outcome = "CANCELLED";
            }
            else {
                map.write(this, filename);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            outcome = "ERROR";
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        }
        // Receivers need CATEGORY_DEFAULT in their filter, as the category is on every broadcast.
        broadcast.setAction(BROADCAST + outcome);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
