/*
 * Opens one SQLite database when constructed and forwards every other call to it unchanged. The
 * constructor turns the location into a file and creates its parent folders. Only when that file
 * is missing does it seed it from the backup file, then it opens or creates the database.
 * Transactions follow the platform's order: begin, mark successful, then end in a finally block,
 * or the work rolls back.
 */
package app.privacy.common.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.duokan.reader.DkApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.privacy.storage.io.IoUtils;

/**
 * A SQLite database named by a file URI, a path or a plain name (kept in the app's database
 * folder). A second URI names an older copy: when the database is not there yet, it starts
 * from that copy.
 */
public class Database {
    /**
     * Opened once by the constructor and never replaced, so after close() every forwarding call
     * meets a closed database.
     */
    private final SQLiteDatabase db;

    public Database(String uri) {
        this(uri, null);
    }

    public Database(String uri, String backupUri) {
        File file = toFile(uri);
        // The folders are made first so that openOrCreateDatabase can create a file whose folder
        // does not exist yet.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Seeding only happens for a missing file, so an existing database is never overwritten; a
        // null or empty backup location skips it.
        if (backupUri != null && !backupUri.isEmpty() && !file.exists()) {
            File backup = toFile(backupUri);
            // A missing backup, or one that is a folder, is passed over, and an empty new database
            // is created instead.
            if (backup.isFile()) {
                copy(backup, file);
            }
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    static File toFile(String uri) {
        if (uri.startsWith("file:")) {
            return new File(Uri.parse(uri).getPath());
        }
        File file = new File(uri);
        return file.isAbsolute() ? file : DkApp.get().getDatabasePath(uri);
    }

    /**
     * On a failed read or write the partly written target is deleted, so the open that follows
     * starts an empty database rather than a truncated copy.
     */
    private static void copy(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            IoUtils.copyStream(in, out);
        } catch (IOException e) {
            to.delete();
        }
    }

    public String getPath() {
        return db.getPath();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    /**
     * Returns the new row id, or -1 when the platform reports an error.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
            int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] whereArgs) {
        return db.update(table, values, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return db.delete(table, where, whereArgs);
    }
}
