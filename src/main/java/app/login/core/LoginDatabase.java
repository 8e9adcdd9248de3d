/*
 * Opens one shared Database file under the reader's database directory on the first request and
 * caches it in a static field. Before handing it out that first time, ensureSchema compares the
 * stored version with schema version 1. For a new database at version 0, it runs runMigration
 * inside a transaction, which creates the schema with one formatted SQL statement.
 */
package app.login.core;

import android.net.Uri;

import com.duokan.reader.ReaderEnv;

import java.io.File;

import app.privacy.common.Logger.Database;
import app.reader.core.util.Strings;

public class LoginDatabase {
    private static Database database = null;

    public static Database getDatabase() {
        // Null only before the first call; later calls return the cached instance without checking
        // the schema again.
        if (database == null) {
            File file = new File(ReaderEnv.get().getDatabaseDirectory(), Strings.text(""));
            database = new Database(Uri.fromFile(file).toString());
            ensureSchema(database);
        }
        return database;
    }

    private static void runMigration(Database database, int fromVersion) {
        switch (fromVersion) {
            case 0:
                createSchema(database);
        }
    }

    /**
     * Returns true when the version is already 1 or more, or when the migration commits; returns
     * false only when the migration throws. setVersion runs before the transaction begins, outside
     * it.
     */
    private static boolean ensureSchema(Database rd) {
        int version = rd.getVersion();
        int schemaVersion = 1;
        if (version >= schemaVersion) {
            return true;
        }
        rd.setVersion(schemaVersion);
        // A stored version below 0 skips migration and still returns true. Version 0 takes this
        // branch: the version is set to 1, the schema is created, the transaction commits, and the
        // method returns true.
        if (version == 0) {
            rd.beginTransaction();
            try {
                runMigration(rd, version);
                rd.setTransactionSuccessful();
                return true;
            } catch (Exception arg) {
                arg.printStackTrace();
                return false;
            } finally {
                // Runs on both paths; only the success path marks the transaction successful
                // before it.
                rd.endTransaction();
            }
        }
        return true;
    }

    /**
     * Formats one SQL template with three arguments and executes the result as a single statement.
     */
    private static void createSchema(Database database) {
        database.execSQL(String.format(
                Strings.text(""),
                Strings.text(""),
                Strings.text(""),
                Strings.text("")
        ));
    }
}
