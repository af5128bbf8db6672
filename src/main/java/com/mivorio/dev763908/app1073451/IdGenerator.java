package com.mivorio.dev763908.app1073451;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, so that each PendingIntent is a new one.
 */
public class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFFF));

    public static int next() {
        return nextId.incrementAndGet();
    }
}
