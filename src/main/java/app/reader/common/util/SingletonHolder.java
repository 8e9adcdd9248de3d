package app.reader.common.util;

/**
 * Holds the one instance of an app-wide manager: set once at start, read by its callers.
 */
public class SingletonHolder<T> {
    /**
     * Volatile so that an instance set on one thread is seen on every other; null until set.
     */
    private volatile T instance;

    public void set(T instance) {
        this.instance = instance;
    }

    public T get() {
        return instance;
    }
}
