package app.reader.common.event;

/**
 * A setting that follows a default until it is set; clearing it goes back to the default.
 */
public class AutoPayEvent<T> {
    private final T defaultValue;
    private T value;
    private boolean set;

    public AutoPayEvent(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void set(T value) {
        this.value = value;
        this.set = true;
    }

    public void clear() {
        this.value = null;
        this.set = false;
    }

    public boolean isSet() {
        return set;
    }

    /** The value set, or the default while none is. */
    public T get() {
        return set ? value : defaultValue;
    }
}
