/*
 * LoadCallback with a reference count, letting SharedFileStore share one instance per path.
 */
package app.privacy.storage.io;

class SharedStoreEntry extends LoadCallback {

    public int refCount = 0;

    public SharedStoreEntry(String path) {
        super(path);
    }
}
