/*
 * Wraps a Book with an active flag, false by default, and a hash computed from the book by
 * LoadTask.keyFor on first request and then cached.
 */
package app.book.model;

import android.text.TextUtils;

import app.cache.store.Book;

public class ItemResult {
    private final Book info;
    private String cachedHash;
    private boolean active;

    public ItemResult(Book info) {
        this.info = info;
        this.active = false;
    }

    public Book getInfo() {
        return this.info;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return this.info.getName();
    }

    public long getSize() {
        return this.info.getSize();
    }

    public long getTimestamp() {
        return this.info.getTimestamp();
    }

    public String getRevision() {
        return this.info.getRevision();
    }

    public String getHash() {
        // An empty or null result is not treated as cached, so keyFor runs again on the next call.
        if (TextUtils.isEmpty(this.cachedHash)) {
            this.cachedHash = LoadTask.keyFor(this.info);
        }
        return this.cachedHash;
    }

    /**
     * Computes the hash ahead of time so that later getHash calls just return the cached value.
     */
    public void initHash() {
        getHash();
    }

    public boolean isActive() {
        return this.active;
    }
}
