package com.bravenix.indiaterlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that are unique within the process.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
