package com.Soldeno.DangdutNewPalapa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new int on every call.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
