package com.mivorio.dev725318.app789114;

import java.util.Locale;

/**
 * Formats player times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss" (minutes not capped at 59); a negative time shows as "0:00".
     */
    public static String format(int ms) {
        // Truncates rather than rounds. For example, 61999 ms gives "1:01" and 3600000 ms gives
        // "60:00".
        final int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
