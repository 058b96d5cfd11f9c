package com.solnelio.ayatquraniya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made from similar intents stay apart.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
