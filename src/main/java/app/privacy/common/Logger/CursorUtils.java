/*
 * Static helpers that read typed values from a Cursor column and fall back to a default when the
 * cursor is null, has no rows, or holds SQL NULL in that column. One further helper lists one
 * string column from a table query.
 */
package app.privacy.common.Logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

import app.reader.core.util.Strings;

public abstract class CursorUtils {
    /**
     * The checks short-circuit in order, so a null cursor never reaches getCount or isNull, and an
     * empty cursor counts as null for every column.
     */
    private static boolean isColumnNull(Cursor cursor, int column) {
        return cursor == null || cursor.getCount() == 0 || cursor.isNull(column);
    }

    public static int getInt(Cursor cursor, int column) {
        return getIntOrDefault(cursor, column, 0);
    }

    public static int getIntOrDefault(Cursor cursor, int column, int defaultValue) {
        return isColumnNull(cursor, column) ? defaultValue : cursor.getInt(column);
    }

    public static long getLongOrZero(Cursor cursor, int column) {
        return getLongOrDefault(cursor, column, 0L);
    }

    public static long getLongOrDefault(Cursor cursor, int column, long defaultValue) {
        return isColumnNull(cursor, column) ? defaultValue : cursor.getLong(column);
    }

    public static String getStringOrEmpty(Cursor cursor, int column) {
        return getStringOrDefault(cursor, column, "");
    }

    public static String getStringOrDefault(Cursor cursor, int column, String defaultValue) {
        return isColumnNull(cursor, column) ? defaultValue : cursor.getString(column);
    }

    /**
     * The table name is formatted into the query text. Any failure while reading rows is
     * swallowed, so the list may hold only the rows read before it, and the cursor is closed
     * either way.
     */
    public static List<String> queryStringColumn(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery(String.format(Strings.decrypt(""), new Object[]{tableName}), null);
        LinkedList<String> linkedList = new LinkedList<>();
        try {
            while (cursor.moveToNext()) {
                linkedList.add(cursor.getString(cursor.getColumnIndex(Strings.decode(""))));
            }
        } catch (Throwable th) {
        } finally {
            cursor.close();
        }
        return linkedList;
    }
}
