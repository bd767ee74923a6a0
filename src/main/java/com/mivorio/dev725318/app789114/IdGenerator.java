package com.mivorio.dev725318.app789114;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Starts at 1; past Integer.MAX_VALUE it wraps to negative values.
        return lastId.incrementAndGet();
    }
}
