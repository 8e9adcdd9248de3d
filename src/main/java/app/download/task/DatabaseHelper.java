/*
 * Creates and upgrades the SQLite database behind the download list, at schema version 2. Table
 * and column names and the SQL templates all come from Strings and are filled in with
 * String.format.
 */
package app.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.reader.core.util.Strings;

class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		super(context, Strings.get(""), null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are created in one transaction. If either statement throws, the exception is
		// printed and the transaction ends without being marked successful, so neither table is
		// committed.
		db.beginTransaction();
		try {
			db.execSQL(String.format(
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get("")));
			db.execSQL(String.format(
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get(""),
					Strings.get("")));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases older than version 2 run this one extra statement. It is built from a
		// template and two names, and a failure is printed and rolled back.
		if (oldVersion < 2) {
			try {
				db.beginTransaction();
				db.execSQL(String.format(
						Strings.get(""),
						Strings.get(""),
						Strings.get("")));
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}
}
