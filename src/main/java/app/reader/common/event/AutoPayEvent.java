package app.reader.common.event;

/**
 * A setting that follows a default until it is set; clearing it goes back to the default.
 */
public class AutoPayEvent<T> {
    private final T defaultValue;
    private T value;
    /**
     * A flag of its own, so that a value set to null still counts as set and hides the default.
     */
    private boolean set;

    public AutoPayEvent(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** A holder without a default. */
    public AutoPayEvent() {
        this(null);
    }

    public void set(T value) {
        this.value = value;
        this.set = true;
    }

    public void clear() {
        this.value = null;
        // Clearing goes back to the default, not to null.
        this.set = false;
    }

    public boolean isSet() {
        return set;
    }

    /** The value set, or the default while none is. */
    public T get() {
        return set ? value : defaultValue;
    }

    /** The value set, or the given one while none is. */
    public T getOrDefault(T fallback) {
        // The fallback given here wins over the default held.
        return set ? value : fallback;
    }

    // The same under the names that the book model's holders give it: a value handed in (and parsed)
    // is "set", "released" or "loaded".

    public void setValue(T value) {
        set(value);
    }

    public T getValue() {
        return get();
    }

    public boolean isEnabled() {
        return isSet();
    }

    /**
     * The same as set.
     */
    public void onRelease(T value) {
        set(value);
    }

    public T getParsed() {
        return get();
    }

    public boolean isLoaded() {
        return isSet();
    }

    public boolean hasValue() {
        return isSet();
    }
}
