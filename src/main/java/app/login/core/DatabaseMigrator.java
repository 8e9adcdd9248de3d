/*
 * Opens one shared database, deletes a file from the external files directory, and brings the
 * schema up to version 5. getInstance builds the database once, may recreate it for one build name
 * when its stored version is below 4, and then calls upgrade. upgrade either creates every table
 * in one transaction when the version is 0, or runs four version-gated steps in a fixed order
 * inside a single transaction. The records step also writes an account row into the separate login
 * database.
 */
package app.login.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.duokan.reader.ReaderEnv;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.privacy.common.Logger.Database;
import app.privacy.storage.io.FileUtils;

public class DatabaseMigrator {
    /**
     * Null until the first getInstance call; after that every caller gets the same object, and
     * upgrade runs only on the call that creates it.
     */
    private static Database instance;

    /**
     * Each create method runs one statement built by formatting a looked-up pattern with looked-up
     * arguments; createExtraTables runs two.
     */
    private static void createCoreTables(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get("")));
    }

    private static void createCacheTables(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get("")));
    }

    public static Database getInstance() {
        if (instance == null) {
            File dbDataFile = new File(ReaderEnv.get().getDatabaseDirectory(), Strings.get(""));
            File oldDbDataFile = new File(ReaderEnv.get().getExternalFilesDirectory(), Strings.get(""));
            if (oldDbDataFile.exists()) {
                oldDbDataFile.delete();
            }
            instance = new Database(Uri.fromFile(dbDataFile).toString());
            // Only for one build name: a stored version below 4 (for example 3) closes the
            // database, deletes both files and reopens it with both file URIs. upgrade then works
            // from whatever version the reopened database reports.
            if (ReaderEnv.get().getBuildName().equals(Strings.get(""))) {
                int oldVersion = instance.getVersion();
                if (oldVersion < 4) {
                    instance.close();
                    FileUtils.deleteSafely(dbDataFile);
                    FileUtils.deleteSafely(oldDbDataFile);
                    instance = new Database(Uri.fromFile(dbDataFile).toString(), Uri.fromFile(oldDbDataFile).toString());
                }
            }
            upgrade(instance);
        }
        return instance;
    }

    /**
     * Only version 0 creates anything; any other value matches no case and returns without running
     * a statement.
     */
    private static void createAllTables(Database database, int oldVersion) {
        switch (oldVersion) {
            case 0:
                createSettingsTables(database);
                createReadingTables(database);
                createCoreTables(database);
                createCacheTables(database);
                createIndexes(database);
                createExtraTables(database);
                return;
        }
    }

    // A fresh database gets every table at once; an older one is upgraded step by step.
    private static boolean upgrade(Database database) {
        int oldVersion = database.getVersion();
        // At version 5 or above, returns true without opening a transaction.
        if (oldVersion >= 5) {
            return true;
        }
        if (oldVersion == 0) {
            database.beginTransaction();
            try {
                createAllTables(database, oldVersion);
                // setVersion is reached only after every create call succeeds; an exception
                // returns false with the version unchanged, so the next opening tries again.
                database.setVersion(5);
                database.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                database.endTransaction();
            }
        }
        // Each step skips itself once the stored version reaches its own threshold. For oldVersion
        // 3, upgradeIndexes (below 2) and upgradeSettingsTables (below 3) do nothing, while
        // upgradeRecords (below 4) and upgradeExtraTables (below 5) run. For oldVersion 1, all
        // four run.
        database.beginTransaction();
        try {
            if (!upgradeIndexes(database, oldVersion)) {
                return false;
            }
            if (!upgradeSettingsTables(database, oldVersion)) {
                return false;
            }
            if (!upgradeRecords(database, oldVersion)) {
                return false;
            }
            if (!upgradeExtraTables(database, oldVersion)) {
                return false;
            }
            database.setVersion(5);
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
    }

    private static void createReadingTables(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get("")));
    }

    private static void createIndexes(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get("")));
    }

    private static boolean upgradeIndexes(Database database, int oldVersion) {
        // For versions below 2, creates the reading, core and cache tables. The index statements
        // run in upgradeSettingsTables instead.
        if (oldVersion >= 2) {
            return true;
        }
        createReadingTables(database);
        createCoreTables(database);
        createCacheTables(database);
        return true;
    }

    private static void createSettingsTables(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get(""),
                Strings.get(""), Strings.get(""), Strings.get(""), Strings.get("")));
    }

    private static boolean upgradeSettingsTables(Database database, int oldVersion) {
        // For versions below 3, runs createIndexes.
        if (oldVersion >= 3) {
            return true;
        }
        createIndexes(database);
        return true;
    }

    // Reads the latest stored row, rebuilds the table and writes the row back, also into the login database.
    private static void migrateRecords(Database database) {
        long newRecordId;
        Database loginDatabase;
        String deviceId = null;
        String deviceBrand = DeviceBrand.XIAO_MI.name();
        AccountUser user = null;
        String pagination = null;
        // The query is formatted with the device brand name, so only rows matching that brand are
        // read.
        Cursor cursor = database.rawQuery(String.format(Strings.getFormat(""), Strings.get(""), Strings.get(""), deviceBrand), null);
        if (cursor != null && !cursor.isAfterLast()) {
            try {
                // Takes the last row the query returns. If the JSON parse fails, user stays null,
                // but deviceId may already hold a value.
                cursor.moveToLast();
                JSONObject userObj = new JSONObject(cursor.getString(cursor.getColumnIndex(Strings.get(""))));
                deviceId = cursor.getString(cursor.getColumnIndex(Strings.get("")));
                pagination = cursor.getString(cursor.getColumnIndex(Strings.get("")));
                user = AccountUser.create(deviceId, userObj, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The old row is read above before this statement runs and the settings tables are
        // recreated.
        database.execSql(String.format(Strings.get(""), Strings.get("")));
        createSettingsTables(database);
        // Without a parsed user the table is rebuilt empty, and neither database gets a row.
        if (user == null) {
            return;
        }
        database.beginTransaction();
        // Stays -1 if the insert throws, and the login row below is then written with -1.
        newRecordId = -1;
        try {
            ContentValues newValues = new ContentValues();
            newValues.put(Strings.get(""), deviceBrand);
            newValues.put(Strings.get(""), user.toString());
            newValues.put(Strings.get(""), deviceId);
            newRecordId = database.insert(Strings.get(""), null, newValues);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        // The login database has its own transaction, so a failure there leaves the insert above
        // already committed.
        loginDatabase = LoginDatabase.getDatabase();
        loginDatabase.beginTransaction();
        JSONObject extraObj = new JSONObject();
        // A JSONException while filling extraObj is caught, so the object is still written with
        // whatever keys it got before the error.
        try {
            extraObj.put(Strings.get(""), user.id);
            extraObj.put(Strings.get(""), user.name);
            extraObj.put(Strings.get(""), pagination);
            if (user.extra != null) {
                extraObj.put(Strings.get(""), user.extra.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            ContentValues accountValues = new ContentValues();
            accountValues.put(Strings.get(""), Long.valueOf(newRecordId));
            accountValues.put(Strings.get(""), extraObj.toString());
            loginDatabase.insert(Strings.get(""), null, accountValues);
            loginDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loginDatabase.endTransaction();
        }
    }

    private static boolean upgradeRecords(Database database, int oldVersion) {
        // For versions below 4, runs migrateRecords. It always reports success because
        // migrateRecords catches its own failures.
        if (oldVersion >= 4) {
            return true;
        }
        migrateRecords(database);
        return true;
    }

    private static void createExtraTables(Database database) {
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get("")));
        database.execSql(String.format(Strings.get(""), Strings.get(""), Strings.get("")));
    }

    private static boolean upgradeExtraTables(Database database, int oldVersion) {
        // For versions below 5, runs both statements of createExtraTables.
        if (oldVersion >= 5) {
            return true;
        }
        createExtraTables(database);
        return true;
    }
}
