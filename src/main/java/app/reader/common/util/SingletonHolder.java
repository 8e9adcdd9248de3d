package app.reader.common.util;

/**
 * Holds the one instance of an app-wide manager: set once at start, read by its callers.
 */
public class SingletonHolder {
    private volatile Object instance;

    public void set(Object instance) {
        this.instance = instance;
    }

    public Object get() {
        return instance;
    }
}
