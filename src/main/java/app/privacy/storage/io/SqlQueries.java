/*
 * Runs schema, write and lookup statements through the Database wrapper, filling templates
 * obtained from Strings.decode with String.format under the default locale. The only shared state
 * is the compiled idPattern, used by parseIds. formatPathKey builds keys of the form path/ids, and
 * parseIds reads the ids back from the text after the last slash. The four Cursor-returning
 * queries share one construction, passing caller values through joinWithSeparator into the
 * formatted text.
 */
package app.privacy.storage.io;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import app.reader.core.util.Strings;
import app.privacy.common.Logger.Database;

/**
 * Queries utils for Sqlite database
 */
abstract class SqlQueries {

    /**
     * Compiled once at class load and used only to split the id section of a path key.
     */
    private final static Pattern idPattern = Pattern.compile(Strings.decode(""));

    public static void createIndexes(Database db) {
        db.execSql(String.format(Locale.getDefault(),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode("")));
    }

    public static void createTable(Database db) {
        db.execSql(String.format(Locale.getDefault(),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode("")));
    }

    public static void dropAll(Database db) {
        // Ten decoded fragments fill the decoded template; String.format ignores extra arguments
        // the template never references but throws if it references one that is missing.
        db.execSql(String.format(Locale.getDefault(),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode(""),
                Strings.decode("")));
    }

    public static String formatPathKey(String path, long... ids) {
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        sb.append('/');
        if (ids.length < 1) {
            sb.append('*');
        } else {
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(ids[i]);
            }
        }
        return sb.toString();
    }

    public static void insertValues(Database db, ContentValues values) {
        // Passes SQLiteDatabase's replace conflict constant, so a conflicting row is meant to be
        // replaced rather than causing a failure.
        db.insertWithOnConflict(Strings.decode(""), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteById(Database db, String id) {
        db.execSql(String.format(Locale.getDefault(),
                Strings.decodeFormat(""),
                Strings.decode(""), Strings.decode(""), id));
    }

    public static void updateSingleRow(Database db, String key, ContentValues values) {
        int rows = db.update(
                Strings.decode(""),
                values,
                String.format(Locale.getDefault(),
                        Strings.decodeFormat(""),
                        Strings.decode(""), key),
                null);

        // Any count other than one, such as zero for an unknown key, raises
        // IllegalArgumentException, and rows already changed by the update are not reverted here.
        if (rows != 1) {
            throw new IllegalArgumentException();
        }
    }

    public static void replaceRow(Database db, ContentValues values) {
        db.replace(Strings.decode(""), null, values);
    }

    /**
     * Same call as replaceRow, with its own decoded name and a null second argument.
     */
    public static void replaceRows(Database db, ContentValues values) {
        db.replace(Strings.decode(""), null, values);
    }

    /**
     * A null or empty key yields an empty array, and so does a key ending in a slash, such as
     * "notes/".
     */
    public static long[] parseIds(String pathKey) {
        if (TextUtils.isEmpty(pathKey)) {
            return new long[0];
        }

        // With no slash, lastIndexOf returns -1, so the substring starts at 0 and the whole key is
        // parsed.
        String idText = pathKey.substring(pathKey.lastIndexOf('/') + 1, pathKey.length());
        if (TextUtils.isEmpty(idText)) {
            return new long[0];
        }

        String[] parts = idPattern.split(idText);
        long[] ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a valid long throws NumberFormatException out of this method.
            ids[i] = Long.parseLong(parts[i]);
        }
        return ids;
    }

    /**
     * Formats the joined ids, the column and decoded fragments into the template, then runs it
     * with an empty argument array, so every value arrives through the text.
     */
    public static Cursor queryColumnIn(Database db, String column, String... ids) {
        return db.rawQuery(String.format(Locale.getDefault(),
                Strings.decodeFormat(""),
                Strings.decode(""),
                joinWithSeparator(ids),
                Strings.decode(""),
                column,
                Strings.decode("")),
                new String[0]);
    }

    public static Cursor queryMatching(Database db, String column, String... ids) {
        return db.rawQuery(String.format(Locale.getDefault(),
                Strings.decodeFormat(""),
                Strings.decode(""),
                joinWithSeparator(ids),
                Strings.decode(""),
                column,
                Strings.decode("")),
                new String[0]);
    }

    /**
     * Built the same way as the two queries above, taking a key name and key values instead.
     */
    public static Cursor queryWhereIn(Database db, String key, String... keys) {
        return db.rawQuery(String.format(Locale.getDefault(),
                Strings.decodeFormat(""),
                Strings.decode(""),
                joinWithSeparator(keys),
                Strings.decode(""),
                key,
                Strings.decode("")),
                new String[0]);
    }

    public static Cursor queryByKeys(Database db, String key, String... keys) {
        return db.rawQuery(String.format(Locale.getDefault(),
                Strings.decodeFormat(""),
                Strings.decode(""),
                joinWithSeparator(keys),
                Strings.decode(""),
                key,
                Strings.decode("")),
                new String[0]);
    }

    /**
     * With no values, a decoded fallback is returned; otherwise the decoded separator goes between
     * neighbours only, so three values yield two separators.
     */
    private static String joinWithSeparator(String... values) {
        if (values.length < 1) {
            return Strings.decode("");
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i < values.length - 1) {
                sb.append(Strings.decode(""));
            }
        }
        return sb.toString();
    }
}
