package com.duokan.reader.ui.general;

import app.reader.ui.widget.PageRange;

/**
 * A value of a list that the user may check; it tells its listener when that changes.
 */
public class CheckableItem<T> implements PageRange {
    private final T value;
    private final CheckListener listener;
    private boolean checked = false;

    public CheckableItem(T value, CheckListener listener) {
        this.value = value;
        this.listener = listener;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same state again does nothing, so the listener hears only real changes.
        if (this.checked != checked) {
            this.checked = checked;
            // The listener may be null; the change is then kept but not reported.
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }
}
