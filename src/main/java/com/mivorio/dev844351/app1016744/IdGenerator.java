package com.mivorio.dev844351.app1016744;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Android matches PendingIntents by intent and request
 * code, not by extras, so each one needs a code of its own.
 */
public class IdGenerator {

    // Seeded from the clock so a restarted process does not reuse the codes of PendingIntents the
    // system still holds from the previous one.
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
