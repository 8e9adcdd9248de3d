package app.reader.main.common;

/** A value that inner classes may change. */
public class Holder<T> {
    private T value;

    /**
     * A final local of this type lets an inner class change the value it holds.
     */
    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
