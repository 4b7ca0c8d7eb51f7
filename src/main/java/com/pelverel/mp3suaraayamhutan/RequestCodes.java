package com.pelverel.mp3suaraayamhutan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one; the count starts from the clock, so
 * codes of PendingIntents kept from an earlier run of the process are not given again.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
