package app.client.util.concurrent;

import java.util.concurrent.CountDownLatch;

/** A value that is published once; {@link #get} waits until it is there. */
public class ValueSubject<T> {
    private final CountDownLatch published = new CountDownLatch(1);
    private volatile T value;

    public void publish(T newValue) {
        // Only the first publish counts; later values are dropped.
        if (published.getCount() > 0) {
            value = newValue;
            published.countDown();
        }
    }

    /** The published value; waits for it while none is published (null when the wait is interrupted). */
    public T get() {
        try {
            published.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the value may still be null.
            Thread.currentThread().interrupt();
        }
        return value;
    }
}
