/*
 * Stores keyed entries as lists of pages inside one backing file at uri, with entry and page rows
 * kept in a SQLite database and cached in memory. Each entry row holds an encoded list of page
 * offsets; new pages are always appended at the file's end, tracked by totalSize. Public methods
 * take the shared ReentrantLock, and the private helpers throw unless the caller already holds it.
 * open loads an entry's pages and returns a ReadHandle or WriteHandle bound to a FileStore shared
 * per mode. read and write walk those pages under the store's owner field instead of the cache
 * lock; commit saves length and times back, and release unregisters the handle.
 */
package app.privacy.storage.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

import app.privacy.common.Logger.Database;
import app.core.cache.journal.Journal;
import app.reader.core.util.Strings;

class SqlitePageCache {
	private final Database database;
	private final ReentrantLock lock;
	private final String name, uri;
	private final String label;
	private final Journal journal;
	private boolean closed;
	/**
	 * End of the allocated space in the backing file; -1 means not yet known, and appendPage reads
	 * it from the database on first use and then advances it in memory.
	 */
	private long totalSize;

	/**
	 * One FileStore per open mode string, shared by every handle opened with that mode and counted
	 * through refCount; close closes and clears them all.
	 */
	private final HashMap<String, FileStore> fileStores = new HashMap<String, FileStore>();
	/**
	 * Cached pages keyed by formatPathKey(name, offset), the same key loadPages, createPage and
	 * loadPage use.
	 */
	private final HashMap<String, Page> pages = new HashMap<String, Page>();//<page key, Page>
	/**
	 * Concurrent because contains reads it without taking the cache lock.
	 */
	private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();//<key, entry>

	/**
	 * totalSize starts at -1 so the first allocation computes the file end from stored page rows;
	 * the lock is supplied by the caller and may be shared.
	 */
	public SqlitePageCache(Database database, ReentrantLock lock, String name, String uri, String label, Journal journal) {
		closed = false;
		totalSize = -1;
		this.database = database;
		this.lock = lock;
		this.name = name;
		this.uri = uri;
		this.label = label;
		this.journal = journal;
	}

	/**
	 * Turns an encoded page list into Page objects, reusing cached pages and loading the rest
	 * through loadPage; an empty list is rejected, and any non-IO failure is wrapped in an
	 * IOException naming the keys.
	 */
	private Page[] loadPages(String pageKeys) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		try {
			long ids[] = SqlQueries.parseIds(pageKeys);
			if(ids.length < 1) {
				throw new IllegalArgumentException();
			}
			Page list[] = new Page[ids.length];
			for (int i = 0;i < list.length;i++) {
				String key = SqlQueries.formatPathKey(name, ids[i]);
				list[i] = pages.get(key);
				if(list[i] == null) {
					list[i] = loadPage(ids[i]);
				}
			}
			return list;
		} catch(IOException ioe) {
			throw ioe;
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), pageKeys), e);
		}
	}

	/**
	 * Each page's file offset serves as its id, so the encoded list records where each page starts
	 * in the backing file, in entry order.
	 */
	private String encodePages(Page list[]) {
		long ids[] = new long[list.length];
		for (int i = 0;i < ids.length;i++) {
			ids[i] = list[i].offset;
		}
		return SqlQueries.formatPathKey(name, ids);
	}

	/**
	 * Writes a page row, replacing any row with the same key, then caches the page. length is
	 * raised to at least 1, so offset 4096 with length 0 reserves the range 4096 to 4097.
	 */
	private Page createPage(long offset, long length, int index) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(!database.isOpen()) {
			throw new LockNotHeldException();
		}
		length = Math.max(1, length);
		try {
			final String pageKey = SqlQueries.formatPathKey(name, offset);
			final Page page = new Page(pageKey, offset, length);
			page.index = index;
			ContentValues values = new ContentValues();
			values.put(Strings.get(""), page.fileName);
			values.put(Strings.get(""), page.offset);
			values.put(Strings.get(""), page.length);
			values.put(Strings.get(""), page.index);
			SqlQueries.replaceRow(database, values);
			pages.put(pageKey, page);
			return page;
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), offset, offset + length), e);
		}
	}

	/**
	 * Sums the current page lengths and, when the target is larger, appends one page covering the
	 * difference. For pages of 1024 and 512 and a target of 2000, a 464-byte page is added. An
	 * equal target returns before any transaction; a smaller one keeps the pages and rewrites the
	 * same key list.
	 */
	private void resizeEntry(Entry entry, long newLength) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(closed) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), this.name));
		}
		Page pages[] = loadPages(entry.pageKeys);
		long oldLength = 0;
		for (int i = 0;i < pages.length; i++) {
			oldLength += pages[i].length;
		}
		if(oldLength == newLength) return;
		// The page row insert and the entry row update share one transaction so they commit
		// together.
		database.beginTransaction();
		try {
			if(oldLength < newLength) {
				pages = extendPages(pages, newLength - oldLength);
			}
			entry.pageKeys = encodePages(pages);
			// Only refreshes the in-memory list when handles have it loaded; it is null while no
			// handle uses the entry.
			entry.pages = (entry.pages == null ? null : pages);
			ContentValues values = new ContentValues();
			values.put(Strings.get(""), entry.pageKeys);
			SqlQueries.updateSingleRow(database, entry.key, values);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Sets the field before the row update and stores null as SQL NULL; the caller owns the
	 * transaction.
	 */
	private void writeMetadata(Entry entry, String metadata) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(!database.isOpen()) {
			throw new LockNotHeldException();
		}
		entry.metadata = metadata;
		ContentValues values = new ContentValues();
		if(entry.metadata != null) {
			values.put(Strings.get(""), entry.metadata);
		} else {
			values.putNull(Strings.get(""));
		}
		SqlQueries.updateSingleRow(database, entry.key, values);
	}

	/**
	 * Allocates one page at the current end of the backing file and advances totalSize past it.
	 */
	private Page[] appendPage(long length) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(!database.isOpen()) {
			throw new LockNotHeldException();
		}
		Cursor cursor = null;
		try {
			if(totalSize < 0) {
				// On first use, the last returned row's first two columns are summed as the
				// current end; with no rows the end is 0.
				cursor = SqlQueries.queryByKeys(database, SqlQueries.formatPathKey(name, new long[0]), Strings.get(""), Strings.get(""));
				if(cursor.moveToLast()) {
					totalSize = cursor.getLong(0) + cursor.getLong(1);
				} else {
					totalSize = 0;
				}
			}
			final Page page = createPage(totalSize, length, 1);
			// Advances by page.length rather than the request, since createPage raises 0 to 1.
			totalSize += page.length;
			return new Page[]{ page };
		} catch(IOException ioe) {
			throw ioe;
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), length), e);
		} finally {
			if(cursor != null) cursor.close();
		}
	}

	/**
	 * The old pages keep their positions and the new page goes last, so array order stays the byte
	 * order of the entry.
	 */
	private Page[] extendPages(Page old[], long length) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		//append a new Page after given list
		Page append[] = appendPage(length);
		//copy old page into a new list
		Page merged[] = Arrays.copyOf(old, old.length + append.length);
		//extend list with Pages
		for (int i = old.length;i < merged.length;i++) {
			merged[i] = append[i - old.length];
		}
		return merged;
	}

	/**
	 * Loads one entry row and caches it; more than one matching row is an error and no row yields
	 * null. Cursor columns 0 to 8 follow the order of the names passed to the query.
	 */
	private Entry readEntry(final String key) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		Cursor cursor = null;
		try {
			cursor = SqlQueries.queryWhereIn(database, key, Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""));
			if(cursor.getCount() > 1) throw new IllegalArgumentException();
			if(cursor.moveToFirst()) {
				final Entry entry = new Entry(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
				entry.readTime.set(cursor.getLong(3));
				entry.writeTime.set(cursor.getLong(4));
				entry.length.set(cursor.getLong(5));
				entry.checksum = cursor.isNull(6) ? null : cursor.getString(6);
				entry.status = cursor.getInt(7);
				entry.metadata = cursor.isNull(8) ? null : cursor.getString(8);
				entries.put(key, entry);//add new entry to loaded ones
				return entry;
			}
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), key), e);
		} finally {
			if(cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Returns the cached entry, else the one read from the database, else null.
	 */
	private Entry getEntry(final String key) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		//try read entry from loaded ones
		final Entry entry = entries.get(key);
		if(entry != null) return entry;
		//not loaded, read from database
		final Entry newEntry = readEntry(key);
		if(newEntry != null) return newEntry;
		//nothing
		return newEntry;
	}

	/**
	 * Builds an entry whose created, read and write times all equal now, with length 0 and status
	 * 0, writes every column with checksum and metadata as NULL, then caches it. create calls it
	 * inside its own transaction.
	 */
	private Entry insertEntry(String key, String pageKeys) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(!database.isOpen()) {
			throw new LockNotHeldException();
		}
		try {
			Entry newEntry = new Entry(key, pageKeys, System.currentTimeMillis());
			newEntry.status = 0;
			ContentValues values = new ContentValues();
			values.put(Strings.get(""),newEntry.key);
			values.put(Strings.get(""),newEntry.pageKeys);
			values.put(Strings.get(""),newEntry.created);
			values.put(Strings.get(""),newEntry.readTime.get());
			values.put(Strings.get(""),newEntry.writeTime.get());
			values.put(Strings.get(""),newEntry.length.get());
			values.put(Strings.get(""),newEntry.status);
			if(newEntry.checksum != null) {
				values.put(Strings.get(""),newEntry.checksum);
			} else {
				values.putNull(Strings.get(""));
			}
			if(newEntry.metadata != null) {
				values.put(Strings.get(""),newEntry.metadata);
			} else {
				values.putNull(Strings.get(""));
			}
			SqlQueries.replaceRows(database, values);
			entries.put(key, newEntry);
			return newEntry;
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), key, pageKeys), e);
		}
	}

	/**
	 * Requires exactly one page row for the offset; zero or several rows throw and are wrapped in
	 * an IOException naming the offset.
	 */
	private Page loadPage(long offset) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		Page page = null;
		Cursor cursor = null;
		try {
			final String key = SqlQueries.formatPathKey(name, offset);
			cursor = SqlQueries.queryByKeys(database, key, Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""));
			if(cursor.getCount() != 1 || !cursor.moveToFirst()) {
				throw new IllegalArgumentException();
			}
			cursor.moveToFirst();
			page = new Page(cursor.getString(0), cursor.getLong(1), cursor.getLong(2));
			page.index = cursor.getInt(3);
			pages.put(key, page);
		} catch(Throwable e) {
			throw new IOException(String.format(Locale.getDefault(), Strings.get(""), offset), e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return page;
	}

	/**
	 * Moves the entry to its new key in the cache, then rewrites the key column of the row found
	 * by the old key. The caller checks the new key is unused and owns the transaction.
	 */
	private void updateKey(Entry entry, String key) throws IOException {
		if(!lock.isHeldByCurrentThread()) {
			throw new LockNotHeldException();
		}
		if(!database.isOpen()) {
			throw new LockNotHeldException();
		}
		final String oldKey = entry.key;
		entry.key = key;
		entries.remove(oldKey);
		entries.put(entry.key, entry);
		ContentValues values = new ContentValues();
		values.put(Strings.get(""), entry.key);
		SqlQueries.updateSingleRow(database, oldKey, values);
	}

	/**
	 * In-memory image of one entry row plus runtime state: loaded pages and open handles. Times
	 * and length are atomics because read and write update them without the cache lock.
	 */
	private static class Entry {
		//primary key
		public String key;
		//page ids
		public String pageKeys;
		//creation time
		public final long created;
		//last access time
		public final AtomicLong readTime = new AtomicLong(0);
		//last modified time
		public final AtomicLong writeTime = new AtomicLong(0);
		//entry length
		public final AtomicLong length = new AtomicLong(0);
		//entry checksum
		public String checksum = null;
		//entry status
		public int status = 0;
		//metadata
		public String metadata = null;

		//fetched and ready-to-use pages
		public Page pages[] = null;

		//open handles on this Entry
		public final LinkedList<SizedSource> handles = new LinkedList<SizedSource>();

		/**
		 * Read and write times start at the creation time, so a new entry counts as just touched.
		 */
		public Entry(String key, String pageKeys, long created) {
			this.key = key;
			this.pageKeys = pageKeys;
			this.created = created;
			this.readTime.set(created);
			this.writeTime.set(created);
		}

		/**
		 * In use while any handle opened or duplicated on it has not been released.
		 */
		public boolean isInUse() {
			return !handles.isEmpty();
		}
	}

	/**
	 * Pairs an entry with the FileStore of its mode; valid becomes false on release, after which
	 * release returns at once and commit throws.
	 */
	private static class ReadHandle implements SizedSource {
		public final Entry entry;
		public final FileStore store;
		public boolean valid = true;

		/**
		 * Copy used by duplicateHandle; it keeps the source's validity.
		 */
		public ReadHandle(ReadHandle other) {
			this.entry = other.entry;
			this.store = other.store;
			this.valid = other.valid;
		}

		public ReadHandle(Entry entry, FileStore store) {
			this.entry = entry;
			this.store = store;
		}

		/**
		 * Raises readTime only if the new time is later, retrying when another thread changed it
		 * between get and compareAndSet. With 500 stored and time 400 the loop exits at once.
		 */
		public void setAccessTime(long time) {
			long oldTime;
			do {
				oldTime = entry.readTime.get();
			} while(oldTime < time && !entry.readTime.compareAndSet(oldTime, time));
		}

		public long getAccessTime() {
			return entry.readTime.get();
		}

		@Override
		public boolean isEmpty() {
			return valid;
		}

		@Override
		public long length() {
			return entry.length.get();
		}
	}

	/**
	 * open returns this type for every mode except the one it compares against for a ReadHandle.
	 */
	private static class WriteHandle extends ReadHandle {
		public WriteHandle(WriteHandle other) {
			super(other);
		}
		public WriteHandle(Entry entry, FileStore store) {
			super(entry, store);
		}

		/**
		 * Length only grows: a write ending at 300 when 500 is stored leaves 500.
		 */
		public void extendLength(long length) {
			long oldLength;
			do {
				oldLength = entry.length.get();
			} while(oldLength < length && !entry.length.compareAndSet(oldLength, length));
		}

		/**
		 * A write also counts as an access, so readTime is raised first with the same rule.
		 */
		public void setModifiedTime(long time) {
			setAccessTime(time);
			long oldTime;
			do {
				oldTime = entry.writeTime.get();
			} while(oldTime < time && !entry.writeTime.compareAndSet(oldTime, time));
		}

		public long getModifiedTime() {
			return entry.writeTime.get();
		}
	}

	/**
	 * Copies up to length bytes from entry position offset into buffer at start. The cache lock is
	 * not taken, so the pages array relies on the entry having at least one open handle.
	 */
	public int read(SizedSource handle, long offset, byte[] buffer, int start, int length) throws IOException {
		final ReadHandle readHandle = (ReadHandle)handle;

		// The store's owner field acts as a spin lock: the thread parks for 1 ms between attempts
		// until it swaps null for itself; the finally clears it only if this thread still owns it.
		while(!readHandle.store.owner.compareAndSet(null,Thread.currentThread()))
			LockSupport.parkNanos(1000000);
		try {
			//read cached cache file pages
			final Page pages[] = readHandle.entry.pages;
			//pages must be loaded
			if(pages.length < 1) throw new LockNotHeldException();
			//limit read length
			final long readLength = Math.max(0, Math.min(length, readHandle.entry.length.get() - offset));
			//check if read is required
			if(readLength == 0) return -1;

			// pageBegin and pageEnd span the current page within the entry. With pages of 100 and
			// 200 and offset 150, the walk skips page 0 (0 to 100), reaches page 1 (100 to 300)
			// and reads from 50 bytes into that page's file region.
			long pageBegin = 0, pageEnd = pages[0].length;
			int count = 0; //total bytes has been read from cache file
			for (int i = 0;offset >= pageBegin;) {
				try {
					//move to specified page
					if(offset >= pageEnd && i < (pages.length - 1)) {
						pageBegin += pages[i].length;
						pageEnd = pageBegin + pages[i + 1].length;
						i++;
						continue;
					}
					//find start posit of page
					long pageStart = offset - pageBegin;
					//find end posit of page
					long pageFinish = pageStart + (readLength - count);
					// Clips the copy at the end of this page; if bytes remain, the next pass moves
					// to the following page.
					pageFinish = Math.min(pageFinish, pages[i].length);
					if(pageStart < pageFinish) {
						readHandle.store.seek(pages[i].offset + pageStart);
						// The store may return fewer bytes than asked; the loop continues from the
						// advanced offset.
						final int read = readHandle.store.read(buffer, start + count, (int)(pageFinish - pageStart));
						if(read < 0) {
							//stream error
							throw new StreamReadException(String.format(Locale.getDefault(), Strings.get(""), readHandle.entry.pageKeys, offset, offset + length, start + count));
						}
						count += read;
						offset += read;
						continue;
					}
				} catch(StreamReadException e) {
					throw e;
				} catch(Throwable e) {
					// A failure after some bytes arrived is swallowed and the partial count
					// returned; only a failure with nothing read is reported.
					if(count == 0) throw new IOException(String.format(Locale.getDefault(), Strings.get(""), readHandle.entry.pageKeys, offset, offset + length), e);
				}
				//read complete
				break;
			}
			// Access time is touched only when bytes were delivered; reading at or past the stored
			// length returns -1 earlier.
			if(count > 0) {
				readHandle.setAccessTime(System.currentTimeMillis());
			}
			return count;
		} finally {
			readHandle.store.owner.compareAndSet(Thread.currentThread(), null);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null when closed, when the key is unknown, or when loading the entry fails.
	 */
	public String getMetadata(String key) {
		try {
			lock.lock();
			if(closed) return null;
			if(!contains(key)) return null;
			try {
				Entry entry = getEntry(key);
				return entry.metadata;
			} catch(Throwable e) {}
		} finally {
			lock.unlock();
		}
		return null;
	}

	/**
	 * Accepts only the exact ReadHandle or WriteHandle class. A copy of a valid handle is
	 * registered on the entry and counted on the store, so each copy needs its own release; a copy
	 * of a released handle is returned unregistered.
	 */
	public SizedSource duplicateHandle(SizedSource handle) {
		if(handle == null) throw new IllegalArgumentException();
		ReadHandle dup = null;
		try {
			lock.lock();
			if(handle.getClass() == ReadHandle.class) {
				dup = new ReadHandle((ReadHandle)handle);
			} else if(handle.getClass() == WriteHandle.class) {
				dup = new WriteHandle((WriteHandle)handle);
			} else {
				throw new IllegalArgumentException();
			}
			if(dup.valid) {
				dup.entry.handles.add(dup);
				dup.store.refCount ++;
			}
		} finally {
			lock.unlock();
		}
		return dup;
	}

	/**
	 * Reserves one page of length bytes at the end of the backing file and inserts the entry row
	 * in one transaction; a closed cache or an existing key throws.
	 */
	public void create(String key, long length) throws IOException {
		try {
			lock.lock();
			if(closed) {
				throw new TempFileException(String.format(Locale.getDefault(), Strings.get(""), this.name));
			}
			if(contains(key)) {
				throw new DefaultFileStore(String.format(Locale.getDefault(), Strings.get(""), key, length));
			}
			try {
				database.beginTransaction();
				try {
					//allocate pages for the new entry
					Page pages[] = appendPage(length);
					//create a new entry with pages
					insertEntry(key, encodePages(pages));
					//database transaction succeed
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch(IOException ioe) {
				throw ioe;
			} catch(Throwable e) {
				throw new IOException(String.format(Locale.getDefault(), Strings.get(""), key, length), e);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * true only after the metadata update commits; a closed cache, unknown key or any failure
	 * gives false.
	 */
	public boolean setMetadata(String key, String metadata) {
		try {
			lock.lock();
			if(closed) return false;
			if(!contains(key)) return false;
			try {
				final Entry entry = getEntry(key);
				database.beginTransaction();
				try {
					writeMetadata(entry, metadata);
					//database transaction succeed
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				return true;
			} catch(Throwable e) {}
		} finally {
			lock.unlock();
		}
		return false;
	}

	/**
	 * Same owner spin lock and page walk as read, but copies from buffer into the entry.
	 */
	public int write(SizedSource handle, long offset, byte[] buffer, int start, int length) throws IOException {
		final WriteHandle writeHandle = (WriteHandle)handle;

		while(!writeHandle.store.owner.compareAndSet(null,Thread.currentThread()))
			LockSupport.parkNanos(1000000);
		try {
			//read cached cache file pages
			Page pages[] = writeHandle.entry.pages;
			//pages must be loaded
			if(pages.length < 1) throw new LockNotHeldException();
			//check if write is required
			if(length == 0) return 0;
			//grow the entry if the write goes past its pages
			long lengthLeft = 0;
			for (int i = 0;i < pages.length; i++) {
				lengthLeft += pages[i].length;
			}
			// A write past the allocated pages grows the entry first. With pages totaling 1024 and
			// 100 bytes at offset 1000, the target is 1100, a 76-byte page is appended and the
			// write spans both pages.
			if(offset + length > lengthLeft) {
				lock.lock();
				try {
					resizeEntry(writeHandle.entry, offset + length);
					// Picks up the extended array that resizeEntry stored on the entry.
					pages = writeHandle.entry.pages;
				} finally {
					lock.unlock();
				}
			}

			long pageBegin = 0, pageEnd = pages[0].length;
			int count = 0; //total bytes written to cache file
			for (int i = 0;offset >= pageBegin;) {
				try {
					if(offset >= pageEnd && i < (pages.length - 1)) {
						pageBegin += pages[i].length;
						pageEnd = pageBegin + pages[i + 1].length;
						i++;
						continue;
					}
					long pageStart = offset - pageBegin;
					long pageFinish = pageStart + (length - count);
					pageFinish = Math.min(pageFinish, pages[i].length);
					if(pageStart < pageFinish) {
						// Unlike read, the store write is taken to copy the whole span, so count
						// advances by the requested amount.
						final int copy = (int)(pageFinish - pageStart);
						writeHandle.store.seek(pages[i].offset + pageStart);
						writeHandle.store.write(buffer, start + count, copy);
						count += copy;
						offset += copy;
						continue;
					}
				} catch(Throwable e) {
					//expect store write error
					if(count == 0) throw new IOException(String.format(Locale.getDefault(), Strings.get(""), writeHandle.entry.pageKeys, offset), e);
				}
				//write complete
				break;
			}
			//record new length and modification time
			if(count > 0) {
				// offset now points just past the last written byte, which is the new minimum
				// entry length.
				writeHandle.extendLength(offset);
				writeHandle.setModifiedTime(System.currentTimeMillis());
			}
			return count;
		} finally {
			writeHandle.store.owner.compareAndSet(Thread.currentThread(), null);
		}
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Saves the handle's length and read time to the entry row. For a WriteHandle the store's
	 * descriptor is synced first; a failed sync throws before setTransactionSuccessful, so the row
	 * update is rolled back.
	 */
	public void commit(SizedSource handle) throws IOException {
		ReadHandle readHandle = (ReadHandle)handle;
		if(!readHandle.valid) throw new IllegalArgumentException();
		lock.lock();
		try {
			if(closed) {
				throw new IOException(String.format(Locale.getDefault(), Strings.get(""), this.name));
			}
			database.beginTransaction();
			try {
				final long length = readHandle.length();
				final long readTime = readHandle.getAccessTime();
				final ContentValues values = new ContentValues();
				values.put(Strings.get(""), length);
				values.put(Strings.get(""), readTime);
				//case only for WriteHandle
				if(handle instanceof WriteHandle) {
					final WriteHandle writeHandle = (WriteHandle)readHandle;
					final long writeTime = writeHandle.getModifiedTime();
					try {
						writeHandle.store.getFD().sync();
					} catch(Throwable e) {
						throw new IOException(String.format(Locale.getDefault(), Strings.get(""), writeHandle.entry.key), e);
					}
					values.put(Strings.get(""), writeTime);
				}
				//save values to database
				SqlQueries.updateSingleRow(database, readHandle.entry.key, values);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Checks the entry cache, then counts matching rows; a failed query counts as absent. Takes no
	 * lock itself.
	 */
	public boolean contains(String key) {
		if(entries.containsKey(key)) return true;
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = SqlQueries.queryMatching(database, key, Strings.get(""));
			count = cursor.getCount();
		} catch(Throwable e) {} finally {
			if(cursor != null) cursor.close();
		}
		return count > 0;
	}

	/**
	 * Equal keys succeed without locking; a missing source, an existing target or a failed update
	 * gives false.
	 */
	public boolean rename(String key, String newKey) {
		//same name
		if(TextUtils.equals(key, newKey)) return true;
		//locked rename
		try {
			lock.lock();
			//cache closed
			if(closed) return false;
			//non-existing file
			if(!contains(key)) return false;
			//duplicated name
			if(contains(newKey)) return false;
			try {
				final Entry entry = getEntry(key);
				database.beginTransaction();
				try {
					updateKey(entry, newKey);
					//database transaction succeed
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				return true;
			} catch(Throwable e) {}
		} finally {
			lock.unlock();
		}
		return false;
	}

	/**
	 * For a missing key, any mode other than the one yielding a ReadHandle pre-creates the entry
	 * with a 1024-byte page; with that mode getEntry returns null and the call throws. create
	 * re-acquires the held reentrant lock.
	 */
	public SizedSource open(String key, String mode) throws IOException {
		lock.lock();
		try {
			if(closed) {
				throw new IOException(String.format(Locale.getDefault(), Strings.get(""), this.name));
			}
			if(!contains(key)) {
				if(!mode.equals(Strings.get(""))) {
					//pre-create
					create(key, 1024);
				}
			}
			final Entry entry = getEntry(key);
			if(entry == null) throw new LockNotHeldException();
			if(!lock.isHeldByCurrentThread()) throw new LockNotHeldException();
			//load pages for the first handle
			if(!entry.isInUse()) {
				entry.pages = loadPages(entry.pageKeys);
			}
			//find a file descriptor for entry
			FileStore store = fileStores.get(mode);
			// A store is created lazily for each mode over the single backing file at uri and
			// reused afterwards.
			if(store == null) {
				try {
					store = new FileStore(new File(Uri.parse(uri).getPath()), mode);
					fileStores.put(mode, store);
				} catch(Throwable e) {
					throw new IOException(String.format(Locale.getDefault(), Strings.get(""), name), e);
				}
			}
			store.refCount++;
			//create
			ReadHandle handle;
			if(mode.equals(Strings.get(""))) {
				handle = new ReadHandle(entry, store);
			} else {
				handle = new WriteHandle(entry, store);
			}
			entry.handles.add(handle);
			return handle;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Closes every FileStore regardless of refCount, ignoring errors, and marks the cache closed;
	 * later calls do nothing.
	 */
	public void close() {
		lock.lock();
		try {
			if(!closed) {
				for (FileStore store : fileStores.values()) {
					try {
						final int refCount = store.refCount;
						store.close();
					} catch(Throwable e) {}
				}
				fileStores.clear();
				this.closed = true;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Commits length and times, then unregisters the handle; the last handle out clears the
	 * entry's pages so the next open reloads them. If commit throws, the handle stays registered
	 * and valid.
	 */
	public void release(SizedSource handle) throws IOException {
		final ReadHandle readHandle = (ReadHandle)handle;
		if(readHandle == null) return;
		if(!readHandle.valid) return;
		lock.lock();
		try {
			commit(readHandle);
			readHandle.entry.handles.remove(readHandle);
			if(readHandle.entry.handles.size() < 1) {
				readHandle.entry.pages = null;
			}
			readHandle.valid = false;
			readHandle.store.refCount--;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * An absent key counts as already removed; otherwise the row delete and cache removal share a
	 * transaction, and any failure gives false.
	 */
	public boolean remove(String key) {
		try {
			lock.lock();
			if(closed) return false;
			if(!contains(key)) return true;
			try {
				database.beginTransaction();
				try {
					SqlQueries.deleteById(database, key);
					entries.remove(key);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				return true;
			} catch(Throwable e) {}
		} finally  {
			lock.unlock();
		}
		return false;
	}
}
