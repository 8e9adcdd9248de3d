/*
 * Supplies readable and writable SQLite handles and releases them on close.
 */
package app.privacy.common.Logger;

import android.database.sqlite.SQLiteDatabase;

interface DatabaseHolder {
   SQLiteDatabase readDb();

   SQLiteDatabase writeDb();

   void close();
}
