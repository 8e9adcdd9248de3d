/*
 * Reference-counted wrapper that lets several callers share one store per database path. open()
 * looks up or creates the SharedStoreEntry under the static map's monitor and raises its count,
 * and every other call forwards to that shared store. close2() drops this wrapper's reference
 * once, and the last release closes the store and removes it from the map.
 */
package app.privacy.storage.io;

import java.io.IOException;
import java.util.HashMap;

public class SharedFileStore implements DiskCache {

    private static final HashMap<String, SharedStoreEntry> openStores = new HashMap<String, SharedStoreEntry>();
    private final SharedStoreEntry shared;
    /**
     * Guards against a double release: a second close2() on the same wrapper does not lower the
     * count again.
     */
    private boolean released = false;

    private SharedFileStore(SharedStoreEntry shared) {
        this.shared = shared;
    }

    public static SharedFileStore open (String path)
    {
        synchronized (openStores) {
            SharedStoreEntry store = openStores.get(path);
            if (store == null) {
                store = new SharedStoreEntry(path);
            }
            ++store.refCount;
            openStores.put(path, store);
            return new SharedFileStore(store);
        }
    }

	@Override
	public String getFileName(String path) {
		return shared.getFileName(path);
	}

	@Override
	public void open() {
        shared.open();
	}

	@Override
	public void touch(String path, long timestamp) throws IOException {
        shared.touch(path, timestamp);
	}

	@Override
	public void put(String id, String documentName, String path)
			throws IOException {
        shared.put(id, documentName, path);
	}

	@Override
	public boolean add(String path, String fileName) {
		return shared.add(path, fileName);
	}

	@Override
	public void flush2() {
        shared.flush2();
	}

	@Override
	public boolean remove(String path) {
		return shared.remove(path);
	}

    @Override
    public boolean renameEntry(String oldPath, String newPath) {
        return shared.renameEntry(oldPath, newPath);
    }

	@Override
	public void close2() {
        synchronized (openStores) {
            if (!released) {
                if (--shared.refCount == 0) {
                    shared.close2();
                    // The removal key is the database's own path, which must equal the key used in
                    // open() for the entry to leave the map.
                    openStores.remove(shared.getDatabasePath());
                }
                released = true;
            }
        }
	}

	@Override
	public boolean exists(String path) {
		return shared.exists(path);
	}

	@Override
	public SeekableInputStream openSnapshot(String path) throws IOException {
		return shared.newReadStream(path);
	}

	@Override
	public CloneableOutputStream openEditor(String path) throws IOException {
		return shared.newWriteStream(path);
	}
}
