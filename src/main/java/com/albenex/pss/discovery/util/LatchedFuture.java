package com.albenex.pss.discovery.util;

import java.util.concurrent.CompletableFuture;

/**
 * A future that is completed once by set(); waiters are released at that point.
 */
public class LatchedFuture<T> extends CompletableFuture<T> {

    /**
     * Only the first call has any effect.
     */
    public void set(T value) {
        complete(value);
    }
}
