package com.xiaomi.accountsdk.futureservice;

import java.util.concurrent.ExecutionException;

/**
 * Stand-in for the account SDK's future (the SDK is not published): a value that the in-memory
 * account store has already worked out.
 */
public class MiAccountManagerFuture<V> {
    private final V value;

    public MiAccountManagerFuture(V value) {
        this.value = value;
    }

    public V get() throws InterruptedException, ExecutionException {
        return value;
    }
}
