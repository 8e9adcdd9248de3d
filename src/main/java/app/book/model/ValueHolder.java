/*
 * Holds one untyped value that is cleared when the holder is released.
 */
package app.book.model;

import android.text.TextUtils;

import app.reader.common.event.AutoPayEvent;

/**
 * 值的持有者
 *
 */
public class ValueHolder extends AutoPayEvent {
    private Object value;

    protected ValueHolder() {
    }

    /**
     * 回收
     */
    @Override
    public void onRelease(Object user) {
        super.onRelease(user);
        // Dropping the reference on release keeps a reused holder from carrying the old value.
        this.value = null;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean hasValue() {
        Object obj = this.value;
        // An empty string counts as no value, just like null.
        if (obj instanceof String) {
            return !TextUtils.isEmpty((String) obj);
        }
        return obj != null;
    }

    public Object getValue() {
        return this.value;
    }
}
