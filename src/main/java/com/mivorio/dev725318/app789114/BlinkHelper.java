package com.mivorio.dev725318.app789114;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a steady pace between start() and stop().
 */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposted after each toggle, so start toggles at once and then every 500 ms until
            // stop removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts the toggling; a blink already running is restarted, not doubled.
     */
    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        // The last toggle's state stays as it is; nothing is toggled back.
        handler.removeCallbacks(repeat);
    }
}
