/*
 * Models a persisted record that is tied to one id in a CacheStore table and moves through
 * pending, not-yet-inserted and inserted states. Subclasses supply the table name, the mapping
 * between columns and fields, and hooks. This class decides whether to read a row, insert one or
 * update one. Loading and saving both hold the store's lock for the record id. After a save, the
 * change bits set through addFlags are passed to the store's change notification and then cleared.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import app.privacy.common.Logger.Database;
import app.reader.core.thread.ThreadPool;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;

/**
 * 阅读记录的抽象类
 *
 */
public abstract class DbRecord extends BookInfoListener.AppConfigListener {

    /**
     * 阅读单元数据， 当前条目
     */
    private final long id;

    /**
     * 阅读单元数据， 同步标记
     */
    private long stamp;

    /**
     * 阅读单元数据， 是否被插入的标记
     */
    private boolean inserted = false;

    /**
     * 阅读单元数据， 是否是新创建待添加
     */
    private boolean pending = true;

    /**
     * 阅读单元数据， 是否被加载
     */
    private boolean loaded = false;

    /**
     * 阅读单元数据， 是否有效
     */
    private boolean valid = true;

    /**
     * 阅读单元数据， 是否有变更
     */
    private int flags = 0;

    /**
     * Set when the record was inserted or pending at construction, or after an update. Only when
     * it is set does doSave report change bits to the store.
     */
    private boolean dirty = false;

    /**
     * Backing store that provides the database handles, the per-id lock, the cache directory and
     * the lookup of other records.
     */
    protected final CacheStore store;

    /**
     * 阅读记录存储数据库字段
     *
     * @param store     该阅读记录数据库工具
     * @param id        该记录id
     * @param pending   是否待确定的
     * @param inserted  是否是插入的记录
     */
    protected DbRecord(CacheStore store, long id, boolean pending, boolean inserted) {
        // A pending record never counts as inserted. A record that is not inserted starts with
        // every flag bit set (-1), so its first save reports all change bits. It is marked loaded
        // at once because there is no row to read yet.
        this.store = store;
        this.id = id;
        this.pending = pending;
        this.inserted = !pending && inserted;
        this.flags = this.inserted ? 0 : -1;
        this.dirty = this.inserted || pending;
        if (!this.inserted) {
            loaded = true;
            onInit();
        }
    }

    protected void onInit() {
    }

    protected abstract void writeValues(ContentValues values) throws Exception;
    protected abstract void readCursor(Cursor cursor) throws Exception;
    public abstract boolean isSynced();
    protected abstract void onFailure(String message);
    public abstract boolean isReadOnly();
    protected abstract String getTableName();

    @Override
    public void onChange(AppConfig config) {
    }

    /**
     * 获取id
     *
     * @return id 当前阅读记录表id
     */
    public final long getId() {
        return id;
    }

    /**
     * 从数据库加载值
     *
     * @param c cursor 获取的阅读记录数据库指针
     */
    protected final void loadFrom(Cursor c) {
        // Checked here without the lock and again under it, so a record that is already loaded
        // skips the locking.
        if (this.loaded) {
            return;
        }
        try {
            this.store.lock(getId());
            if (!this.loaded && this.valid) {
                if (null != c) {
                    readCursor(c);
                }
                this.loaded = true;
                onInit();
            }
        } catch (Throwable t) {
            // A failed read leaves the record invalid and not loaded, so later calls under the
            // lock never call readCursor or onInit again.
            this.valid = false;
            Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode(""), t);
        } finally {
            this.store.unlock(getId());
        }
    }

    public final boolean isPending() {
        return this.pending;
    }

    /**
     * Clearing pending lets the next doSave actually write to the database.
     */
    protected void markSaved() {
        if (this.pending) {
            this.pending = false;
        }
    }

    public final long getStamp() {
        return this.stamp;
    }

    public boolean hasStamp() {
        // A stamp of 0 means no sync stamp, which is also the value reset() restores.
        return getStamp() != 0;
    }

    protected void reset() {
        setStamp(0);
    }

    public final boolean isNew() {
        return !isSynced();
    }

    public final void save() {
        dispatchSave(true);
    }

    /**
     * 加载本条数据
     */
    protected final void load() {
        // An inserted record reads its row by id from the table. Query errors are dropped, so the
        // record stays unloaded. A record with no row only runs loadFrom(null), which marks it
        // loaded and calls onInit.
        if (this.loaded) {
            return;
        }
        if (this.inserted) {
            try {
                Cursor c = getWritableDb().rawQuery(String.format(Strings.decodeFormat(""), getTableName(), Long.valueOf(this.id)), null);
                try {
                    c.moveToFirst();
                    loadFrom(c);
                } finally {
                    c.close();
                }
            } catch (Throwable t) {
            }
        } else {
            loadFrom((Cursor) null);
        }
    }

    protected boolean isLoaded(){
        return this.loaded;
    }

    protected File getCacheDir() {
        return this.store.getDir();
    }

    protected Database getWritableDb() {
        return this.store.getWritableDb();
    }

    protected Database getReadableDb() {
        return this.store.getReadableDb();
    }

    protected CacheStore getStore() {
        return this.store;
    }

    /**
     * 更新记录
     */
    public final void doSave() throws Exception {
        // The locked flow of a save. A pending record writes nothing but still has its flags
        // cleared and notified. Otherwise the first save adds the id column to the values and
        // inserts the row. Later saves update the row by id. oldFlags is taken before flags is
        // forced to -1, so a record created with flags -1 notifies with -1 & 16777215 = 16777215,
        // and only the low 24 bits are ever reported.
        try {
            this.store.lock(getId());
            int oldFlags = this.flags;
            ContentValues values;
            if (!this.pending) {
                getWritableDb().beginTransaction();
                try {
                    values = new ContentValues();
                    if (!this.inserted) {
                        values.put(Strings.decode(""), Long.valueOf(this.id));
                        this.flags = -1;
                    }
                    writeValues(values);
                    // If writeValues adds nothing, no statement runs and the record stays not
                    // inserted.
                    if (values.size() > 0) {
                        if (this.inserted) {
                            getWritableDb().update(getTableName(), values, Strings.decode(""), new String[]{Long.toString(this.id)});
                            this.dirty = true;
                        } else {
                            getWritableDb().insert(getTableName(), null, values);
                            this.inserted = true;
                        }
                    }
                    getWritableDb().setTransactionSuccessful();
                } finally {
                    getWritableDb().endTransaction();
                }
            }
            this.flags = 0;
            if (this.dirty) {
                int l = oldFlags & 16777215;
                if (l != 0) {
                    getStore().notifyChange(this, l);
                }
            }
        } finally {
            this.store.unlock(getId());
        }
    }

    /**
     * 记录变更标记
     */
    protected void addFlags(int flag) {
        // Bits set here build up until the next doSave clears them.
        this.flags |= flag;
    }

    /**
     * 更新数据
     *
     * @param isNeedEnd 是否在当前线程同步执行
     */
    public final void dispatchSave(boolean isNeedEnd) {
        // Errors from doSave are logged and not rethrown, so callers of save() never see a failed
        // write.
        Runnable t = new Runnable() {
            @Override
            public void run() {
                try {
                    DbRecord.this.store.lock(DbRecord.this.getId());
                    try {
                        DbRecord.this.doSave();
                    } catch (Throwable t) {
                        Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode(""), t);
                    }
                } finally {
                    DbRecord.this.store.unlock(DbRecord.this.getId());
                }
            }
        };
        // true runs the save on the calling thread, which is how save() uses it. false queues it
        // on the shared thread pool under this class's name.
        if (isNeedEnd) {
            t.run();
        } else {
            ThreadPool.execute(t, DbRecord.class.getName());
        }
    }

    protected boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    protected final void setStamp(long stamp) {
        this.stamp = stamp;
    }

    protected DbRecord find(long id) {
        return this.store.lookup(id);
    }

    /**
     * True when the two masks share at least one bit. For example, hasBits(6, 4) is true and
     * hasBits(2, 4) is false.
     */
    public static final boolean hasBits(int can, int all) {
        return (can & all) != 0;
    }
}
