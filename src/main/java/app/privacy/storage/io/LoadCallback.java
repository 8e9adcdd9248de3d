/*
 * Maps document paths onto database-backed page caches and serves them through the DiskCache
 * interface with seekable read streams and clonable write streams. Each registered base path has
 * an id and a SqlitePageCache, kept in two concurrent maps. resolve() finds the nearest registered
 * ancestor of a path, first from the maps without locking and then under the lock while loading
 * rows from the database, and rewrites the path for that entry. Metadata, existence, rename and
 * stream calls then delegate to that entry. One ReentrantLock is shared with every entry, and
 * open() and flush2() hold it around a database transaction.
 */
package app.privacy.storage.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import app.reader.core.util.Strings;
import app.privacy.common.Logger.Database;
import app.privacy.storage.time.Clock;

class LoadCallback implements DiskCache {

    /**
     * Input stream over one entry handle: its own position field is passed to each entry.read call
     * and then advanced by the count returned.
     */
    private class ReadStream extends SeekableInputStream {

        private final SizedSource handle;
        private final SqlitePageCache entry;
        private long position = 0;

        public ReadStream(SqlitePageCache entry, SizedSource handle) {
            this.entry = entry;
            this.handle = handle;
        }

        @Override
        public SeekableInputStream copy() {
            return this.duplicate();
        }

        @Override
        public void seek(long position)
        {
            // Clamps to the range 0 to length: with a 100-byte handle, seek(150) lands on 100 and
            // seek(-5) on 0.
            this.position = Math.max(0, Math.min(position, handle.length()));
        }

        @Override
        public int available() throws IOException {
			return (int)(handle.length() - this.position);
        }

        @Override
        public boolean isEof()
        {
            return handle.isEmpty();
        }

        @Override
        public long position() {
            return handle.length();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return this.duplicate();
        }

        @Override
        public void close() throws IOException
        {
            // Gives the handle back to the entry; copies made by duplicate() hold their own handle
            // and must be closed separately.
            entry.release(handle);
        }

        /**
         * The copy gets a fresh handle from duplicateHandle plus the current offset, so reads on
         * the copy do not move this stream's position.
         */
        public ReadStream duplicate()
        {
            ReadStream copy = new ReadStream(entry, entry.duplicateHandle(handle));
            copy.position = position;
            return copy;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (handle.isEmpty()) {
                this.close();
            }
        }

        @Override
        public void mark(int readlimit) {

        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public int read() throws IOException {
            long position = this.position;
            byte[] buffer = new byte[1];
            int result = entry.read(handle, position, buffer, 0, buffer.length);
            this.position = position + result;
            // Return the byte read, or -1 when nothing was read.
            return result > 0 ? buffer[0] & 0xFF : -1;
        }

		@Override
        public int read(byte[] buffer) throws IOException {
            long position = this.position;
            int result = entry.read(handle, position, buffer, 0, buffer.length);
            this.position = position + result;
            return result;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            long position = this.position;
            // The wrapped buffer is discarded; ByteBuffer.wrap throws IndexOutOfBoundsException
            // when offset and length do not fit the array, before any read happens.
            ByteBuffer.wrap(buffer, offset, length);
            int result = entry.read(handle, position, buffer, offset, length);
            this.position = position + result;
            return result;
        }

        @Override
        public void reset() throws IOException {

        }

        @Override
        public long skip(long byteCount) throws IOException {
			long position = this.position;
			// Skipping stops at the handle's length: at offset 90 of 100 bytes, skip(20) moves to
			// 100 and returns 10.
			this.position = Math.min(position + byteCount, handle.length());
            return this.position - position;
        }
    }

    /**
     * Output stream writing through entry.write at its own offset, which advances by the count the
     * entry reports as written; flush() commits the handle and close() releases it.
     */
    public class WriteStream extends CloneableOutputStream {

        private final SizedSource handle;
        private final SqlitePageCache entry;
        private long position = 0;

        public WriteStream(SqlitePageCache entry, SizedSource handle) {
            this.entry = entry;
            this.handle = handle;
        }

        @Override
        public CloneableOutputStream duplicate() {
            return this.duplicate2();
        }

		@Override
		public long length2()
		{
			return handle.length();
		}

		/**
		 * Copy with its own handle from duplicateHandle and this stream's current offset;
		 * duplicate() and clone() both return it.
		 */
		public WriteStream duplicate2 ()
		{
			WriteStream copy = new WriteStream(entry, entry.duplicateHandle(handle));
			copy.position = position;
			return copy;
		}

        @Override
        public Object clone() throws CloneNotSupportedException {
            return duplicate2();
        }

        @Override
        public void close() throws IOException
        {
            entry.release(handle);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (handle.isEmpty()) {
                this.close();
            }
        }

        @Override
        public void flush() throws IOException
        {
            entry.commit(handle);
        }

        @Override
        public void write(int oneByte) throws IOException
        {
            long position = this.position;
			byte[] buffer = new byte[]{(byte)oneByte};
            this.position = position + entry.write(handle, position, buffer, 0, buffer.length);
        }
        @Override
        public void write(byte[] buffer) throws IOException
        {
            long position	= this.position;
            this.position	= position + entry.write(handle, position,buffer, 0, buffer.length);
        }
        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException
        {
            long position	= this.position;
            this.position	= position + entry.write(handle, position, buffer, offset, count);
        }
    }

    /**
     * Shared with every SqlitePageCache created here; loadEntry and insertEntry require the caller
     * to hold it, and open() keeps it held until flush2().
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Base path to entry id; findParentEntry's first pass reads it without the lock.
     */
    private final ConcurrentHashMap<String, String> pathIds = new ConcurrentHashMap<String, String>();
    /**
     * Entry id to its page cache; close2() closes every value.
     */
    private final ConcurrentHashMap<String, SqlitePageCache> entriesById = new ConcurrentHashMap<String, SqlitePageCache>();

    private final Database database;
    private final Clock clock;

    public LoadCallback(String path)
    {
        this(path, null);
    }

    /**
     * A null clock falls back to a new Clock. Schema setup runs only when the stored version is
     * not 1: tables and indexes are created only for versions below 1, while a higher version is
     * just set back to 1.
     */
    public LoadCallback(String path, Clock clock) {
        this.clock = clock != null ? clock : new Clock();
        this.database = new Database(path, null);
        int version = database.getVersion();
        if (version != 1) {
            // Start a transaction so we can create our database tables.
            database.beginTransaction();
            try {
                // A version below 1 means the tables don't exist yet.
                if (version < 1) {
                    SqlQueries.createTable(database);
                    SqlQueries.createIndexes(database);
                    SqlQueries.dropAll(database);
                }

                // Update the database version.
                database.setVersion(1);

                // Commit since everything was successful.
                database.setTransactionSuccessful();
            } catch (Throwable e) {
                // Errors are only printed; the transaction then ends without being marked
                // successful, and the constructor returns normally.
                e.printStackTrace();
            } finally {
                // We're done with these updates regardless of success.
                database.endTransaction();
            }
        }
    }

    /**
     * Returns null for an empty path or when no ancestor is registered. Otherwise the ancestor's
     * label prefix is swapped for its name: with label "/docs" and name "root", "/docs/a/b"
     * becomes "root/a/b".
     */
    private ResolvedPath resolve(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        SqlitePageCache entry = findParentEntry(path);
        if (entry != null) {
            String parentPath = entry.getName() + path.substring(entry.getLabel().length());
            ResolvedPath result = new ResolvedPath();
            result.entry = entry;
            result.path = parentPath;
            return result;
        }
        return null;
    }

    /**
     * Looks up one database row for path and, if there is one, builds its page cache and registers
     * it in both maps. Throws LockNotHeldException unless the caller holds the lock, and returns
     * null when the query finds no row.
     */
    private SqlitePageCache loadEntry(String path) throws IOException {
        if (!lock.isHeldByCurrentThread()) {
            throw new LockNotHeldException();
        }
        final Cursor cursor;
        try {
            // The three requested columns must come back in id, name, base path order to match the
            // getString indexes below.
            cursor = SqlQueries.queryColumnIn(
                    database,
                    path,
                    new String[]{Strings.decode(""),
                            Strings.decode(""),
                            Strings.decode("")});
        } catch (Throwable e) {
            throw new IOException(String.format(
                    Locale.getDefault(),
                    Strings.decode(""),
                    path), e);
        }
        try {
            String id;
            String name;
            String basePath;
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                id = cursor.getString(0);
                name = cursor.getString(1);
                basePath = cursor.getString(2);
            } catch (Throwable e) {
                throw new IOException(String.format(
                        Locale.getDefault(),
                        Strings.decode(""),
                        path), e);
            }
            try {
                SqlitePageCache entry = new SqlitePageCache(database, lock, Strings.decode("") + id, name, basePath, clock);
                entriesById.put(id, entry);
                // Registered under the row's base path, not under the queried path, so later map
                // lookups match the stored value.
                pathIds.put(basePath, id);
                return entry;
            } catch (Throwable e) {
                throw new IOException(String.format(
                        Locale.getDefault(),
                        Strings.decode(""),
                        basePath), e);
            }
        } finally {
            // The cursor is closed on every exit, including the null return and the wrapped
            // failures.
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Writes the row in its own transaction, then builds and registers the page cache. Any failure
     * after the lock check is wrapped in an IOException, and a failed insert registers nothing.
     */
    private SqlitePageCache insertEntry(String id, String name, String basePath) throws IOException {
        if (!lock.isHeldByCurrentThread()) {
            throw new LockNotHeldException();
        }
        try {
            database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(Strings.decode(""), id);
                values.put(Strings.decode(""), name);
                values.put(Strings.decode(""), basePath);
                SqlQueries.insertValues(database, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            SqlitePageCache entry = new SqlitePageCache(database, lock, Strings.decode("") + id, name, basePath, clock);
            entriesById.put(id, entry);
            pathIds.put(basePath, id);
            return entry;
        } catch (Throwable e) {
            throw new IOException(String.format(
                    Locale.getDefault(),
                    Strings.decode(""),
                    id, name, basePath), e);
        }
    }

    /**
     * Walks from the path's parent toward the root, dropping one segment at a time, and returns
     * the first registered entry; the path itself is never checked. For "/docs/a/b.txt" it tries
     * "/docs/a", then "/docs", and stops at the empty string, so "/" and a path without '/' yield
     * null without any lookup.
     */
    private SqlitePageCache findParentEntry(String path) throws IOException {
        String parentPath = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
        while (!TextUtils.isEmpty(parentPath)) {
            // Read the identifier that corresponds to this path from the map.
            String id = pathIds.get(parentPath);
            // If there's an ID associated with this path then try to find the corresponding entry.
            SqlitePageCache entry = TextUtils.isEmpty(id) ? null : entriesById.get(id);
            // Obtained the associated entry.
            if (entry != null) {
                return entry;
            }

            // Remove the last segment from this path.
            parentPath = parentPath.substring(0, Math.max(parentPath.lastIndexOf('/'), 0));
        }

        // Not found in the cache, so search again under the lock and load entries from the database.
        lock.lock();
        try {
            // Remove the last segment from this file path.
            parentPath = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
            while (!TextUtils.isEmpty(parentPath)) {
                // Read the identifier that corresponds to this path from the map.
                String id = pathIds.get(parentPath);
                // Take the entry loaded for this path's ID meanwhile, else load it from the database.
                SqlitePageCache entry = TextUtils.isEmpty(id) ? loadEntry(parentPath) : entriesById.get(id);
                // Obtained the associated entry.
                if (entry != null) {
                    return entry;
                }

                // Remove the last segment from this path.
                parentPath = parentPath.substring(0, Math.max(parentPath.lastIndexOf('/'), 0));
            }

            return null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getFileName(String path) {
        try {
            ResolvedPath resolved = resolve(path);
            if (resolved == null) {
                return null;
            }
            return resolved.entry.getMetadata(resolved.path);
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void open() {
        // Locks and begins a transaction that stays open until flush2() on this same thread;
        // meanwhile other threads block in put and in the locked pass of findParentEntry.
        this.lock.lock();
        this.database.beginTransaction();
    }

    @Override
    public void touch(String path, long timestamp) throws IOException {
        try {
            ResolvedPath resolved = resolve(path);
            if (resolved == null) {
                // Thrown only so the catch below wraps it in an IOException naming the path.
                throw new IllegalArgumentException();
            }
            resolved.entry.create(resolved.path, timestamp);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(String.format(Strings.decode(""), path), e);
        }
    }

    @Override
    public void put(String id, String name, String basePath) throws IOException {
        // All three values must be non-empty, otherwise IllegalArgumentException escapes before
        // the lock is taken.
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException();
        }
        if (TextUtils.isEmpty(basePath)) {
            throw new IllegalArgumentException();
        }
        this.lock.lock();
        try {
            insertEntry(id, name, basePath);
        } catch (IOException e) {
            // IOExceptions from insertEntry pass through unchanged; anything else is wrapped.
            throw e;
        } catch (Throwable e) {
            throw new IOException(String.format(Strings.decode(""), id, name, basePath), e);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean add(String path, String name) {
        try {
            // Stores name as metadata for the rewritten path; returns false when the path does not
            // resolve or anything throws.
            ResolvedPath resolved = resolve(path);
            return resolved != null ? resolved.entry.setMetadata(resolved.path, name) : false;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void flush2() {
        // Ends the transaction begun by open() as successful and releases the lock; on a thread
        // that does not hold the lock, unlock throws IllegalMonitorStateException.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.lock.unlock();
    }

    @Override
    public boolean remove(String path) {
        try {
            // Errors and unresolvable paths report false rather than throwing.
            ResolvedPath resolved = resolve(path);
            return resolved != null ? resolved.entry.remove(resolved.path) : false;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean renameEntry(String oldPath, String newPath){
        try {
            ResolvedPath oldResolved = resolve(oldPath);
            ResolvedPath newResolved = resolve(newPath);
            if (oldResolved != null && newResolved != null) {
                // Renaming works only inside one entry: both paths must resolve to the same page
                // cache instance, else false.
                if (oldResolved.entry == newResolved.entry) {
                    return oldResolved.entry.rename(oldResolved.path, newResolved.path);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void close2() {
        this.lock.lock();
        try {
            // Closes every loaded entry and then the database under the lock; the maps keep their
            // contents.
            for (SqlitePageCache entry : this.entriesById.values()) {
                entry.close();
            }
            database.close();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean exists(String path) {
        try {
            ResolvedPath resolved = resolve(path);
            if (resolved == null) {
                // Thrown only to land in the catch and report false.
                throw new IllegalArgumentException();
            }
            return resolved.entry.contains(resolved.path);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * SharedFileStore uses this value as the key to drop the store from its shared map.
     */
    public String getDatabasePath() {
        return database.getPath();
    }

    @Override
    public SeekableInputStream openSnapshot(String path) throws IOException {
        return this.newReadStream(path);
    }

    @Override
    public CloneableOutputStream openEditor(String path) throws IOException {
        return this.newWriteStream(path);
    }

    public ReadStream newReadStream(String path) throws IOException {
        try {
            ResolvedPath resolved = resolve(path);
            if (resolved == null) {
                throw new IllegalArgumentException();
            }
            // The handle opened here is owned by the returned stream, which releases it on close.
            SizedSource handle = resolved.entry.open(resolved.path, Strings.decode(""));
            return new ReadStream(resolved.entry, handle);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(String.format(Strings.decode(""), path), e);
        }
    }

    /**
     * Same as newReadStream, but the handle is wrapped for writing.
     */
    public WriteStream newWriteStream(String path) throws IOException {
        try {
            ResolvedPath resolved = resolve(path);
            if (resolved == null) {
                throw new IllegalArgumentException();
            }
            SizedSource handle = resolved.entry.open(resolved.path, Strings.decode(""));
            return new WriteStream(resolved.entry, handle);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(String.format(Strings.decode(""), path), e);
        }
    }
}
