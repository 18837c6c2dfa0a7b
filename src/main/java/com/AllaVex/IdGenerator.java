/*
 * Returns 1, 2, 3… from one process-wide atomic counter, so threads get distinct codes until the
 * int wraps.
 */
package com.AllaVex;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
