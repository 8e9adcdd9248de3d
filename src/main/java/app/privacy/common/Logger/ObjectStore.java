/*
 * Persists Serializable objects as blobs keyed by string in a SQLite table. Writes are queued on
 * one shared single-thread executor, while reads run directly on the caller's thread. A put
 * serializes on the caller, and its DbTask is wrapped by runInTransaction in a TransactionTask,
 * then by submitTask in a CallableDbTask whose Boolean result backs the returned Future. The
 * constructor queues a schema step that creates the table when the version is below 1. The sync
 * methods block on these futures, and clear, close and clearAsync each queue one bare transaction
 * call.
 */
package app.privacy.common.Logger;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import app.reader.core.util.Strings;

public class ObjectStore {
   /**
    * Being static, this single thread is shared by every ObjectStore instance, so queued tasks
    * from all stores run one at a time in submission order.
    */
   private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
   final Database db;

   public ObjectStore(String name) {
      this(name, "");
   }

   public ObjectStore(String name, String uuid) {
      this.db = new Database(name, uuid);
      // The schema step is queued rather than run inline, so the constructor returns before the
      // table exists. Later queued writes still run after it on the single thread, but direct
      // reads may not.
      this.runInTransaction(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            int version = db.getVersion();
            // A fresh database at version 0 gets the table and version 1, while one already at
            // version 1 or higher is left unchanged.
            if (version < 1) {
               ObjectStore.createTable(db);
               db.setVersion(1);
            }

            return true;
         }
      });
   }

   /**
    * Returns null both for a null blob and for any read error, so callers can't tell a missing key
    * from an unreadable value. The unchecked cast to T can still fail where the caller uses the
    * result.
    */
   private static <T extends Serializable> T deserialize(byte[] blob) {
      if (blob == null) {
         return null;
      } else {
         ObjectInputStream objectInputStream = null;
         Serializable object;
         try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
            object = (Serializable)objectInputStream.readObject();
         } catch (Throwable e) {
            e.printStackTrace();
            return null;
         } finally {
            if (objectInputStream != null) {
               try {
                  objectInputStream.close();
               } catch (Throwable ignored) {
                  ;
               }
            }

         }

         return (T)object;
      }
   }

   /**
    * Adds the begin/commit/end transaction wrapper that submitTask alone doesn't apply.
    */
   private Future<Boolean> runInTransaction(ObjectStore.DbTask task) {
      return this.submitTask(new TransactionTask(this, task));
   }

   /**
    * Appends the first column of each row to the caller's list. On an error it prints the trace
    * and keeps whatever rows were already added.
    */
   private static void collectTables(Database db, List<String> tables) {
      String nameQuery = String.format(
         Locale.getDefault(),
         Strings.decode(""),
         new Object[]{Strings.decode(""), Strings.decode("")}
      );
      Cursor cursor = null;

      try {
         cursor = db.rawQuery(nameQuery, new String[0]);

         while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable ignored) {
               ;
            }
         }
      }
   }

   /**
    * Returns null when writing fails, for example when the object graph holds a non-serializable
    * field. putAsync passes that null on to insertEntry.
    */
   private static byte[] serialize(Serializable object) {
      ObjectOutputStream objectOutput = null;
      byte[] byteArray = null;

      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         objectOutput = new ObjectOutputStream(byteOut);
         objectOutput.writeObject(object);
         byteArray = byteOut.toByteArray();
      } catch (Throwable e) {
         e.printStackTrace();
      } finally {
         if (objectOutput != null) {
            try {
               objectOutput.close();
            } catch (Throwable ignored) {
               ;
            }
         }

      }

      return byteArray;
   }

   /**
    * Runs three statements in order: one formatted with the key, then two built from a prefix plus
    * each of the two key formatters. Under removeAsync they share one transaction, so a throw from
    * any of them rolls back all three.
    */
   private static void writeKeyEntries(Database db, String key) {
      String deleteKeyQuery = String.format(
         Locale.getDefault(), Strings.decrypt(""), new Object[]{Strings.decode(""), Strings.decode(""), key}
      );
      db.execSql(deleteKeyQuery);
      String deleteTableOldQuery = Strings.decode("") + KeyFormatterUtil.formatKey(key);
      db.execSql(deleteTableOldQuery);
      String deleteTableQuery = Strings.decode("") + ObjectStore.KeyFormatter.formatKey(key);
      db.execSql(deleteTableQuery);
   }

   private static void collectValues(Database db, List<String> values) {
      String valueQuery = String.format(Locale.getDefault(), Strings.decrypt(""));
      Cursor cursor = null;

      try {
         cursor = db.rawQuery(valueQuery, new String[0]);

         while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable ignored) {
               ;
            }
         }
      }
   }

   /**
    * CallableDbTask turns the task's result, or false on a throw, into this Future's value.
    */
   private Future<Boolean> submitTask(ObjectStore.DbTask task) {
      return executor.submit(new CallableDbTask(this, task));
   }

   private static void createTable(Database db) {
      String createTable = String.format(
         Locale.getDefault(),
         Strings.decode(""),
         new Object[]{Strings.decode(""), Strings.decode(""), Strings.decode("")}
      );
      db.execSql(createTable);
   }

   private static void insertEntry(Database db, String key, byte[] blob) {
      // A null blob from a failed serialize throws here. Inside TransactionTask that makes the
      // put's Future yield false and rolls the transaction back.
      if (blob == null) {
         throw new RuntimeException();
      }

      ContentValues values = new ContentValues();
      values.put(Strings.decode(""), key);
      values.put(Strings.decode(""), blob);
      // 5 is SQLiteDatabase.CONFLICT_REPLACE
      db.insertWithOnConflict(Strings.decode(""), null, values, 5);
   }

   private static void collectKeys(Database db, List<String> keys) {
      String keyQuery = String.format(Locale.getDefault(), Strings.decrypt(""));
      Cursor cursor = null;

      try {
         cursor = db.rawQuery(keyQuery, new String[0]);

         while (cursor.moveToNext()) {
            keys.add(cursor.getString(0));
         }
      } catch (Throwable e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable ignored) {
               ;
            }
         }
      }
   }

   /**
    * Returns the first column of the first row, or null when no row matches or the query fails. It
    * runs on the caller's thread, so it may not see puts that are still queued.
    */
   private static byte[] readBlob(Database db, String key) {
      String valueQuery = String.format(
         Locale.getDefault(),
         Strings.decrypt(""),
         new Object[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), key}
      );
      Cursor cursor = null;

      byte[] blob;
      try {
         cursor = db.rawQuery(valueQuery, new String[0]);
         if (!cursor.moveToFirst()) {
            return null;
         }

         blob = cursor.getBlob(0);
      } catch (Throwable e) {
         e.printStackTrace();
         return null;
      } finally {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable ignored) {
               ;
            }
         }
      }

      return blob;
   }

   /**
    * A get issued right after putAsync can return the old value or null until the queued write has
    * run.
    */
   public <T extends Serializable> T get(String key) {
      return deserialize(readBlob(this.db, key));
   }

   /**
    * A stored value that fails to deserialize also yields defaultValue.
    */
   public <T extends Serializable> T getOrDefault(String key, T defaultValue) {
      T result = this.get(key);
      return result == null ? defaultValue : result;
   }

   /**
    * Queues only a beginTransaction call and discards the Future. close queues
    * setTransactionSuccessful and clearAsync queues endTransaction, each as a separate task on the
    * same thread.
    */
   public void clear() {
      this.submitTask(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            db.beginTransaction();
            return true;
         }
      });
   }

   public Future<Boolean> removeAsync(String key) {
      return this.runInTransaction(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            ObjectStore.writeKeyEntries(db, key);
            return true;
         }
      });
   }

   public Future<Boolean> putAsync(String key, Serializable object) {
      // Serialization happens at call time on the caller's thread, so later changes to the object
      // don't alter what is stored.
      byte[] blob = serialize(object);
      return this.runInTransaction(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            ObjectStore.insertEntry(db, key, blob);
            return true;
         }
      });
   }

   public void close() {
      this.submitTask(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            db.setTransactionSuccessful();
            return true;
         }
      });
   }

   public Future<Boolean> clearAsync() {
      return this.submitTask(new ObjectStore.DbTask() {
         @Override
         public boolean execute(Database db) {
            db.endTransaction();
            return true;
         }
      });
   }

   /**
    * Blocks until the queued insert finishes, and returns false when serialization failed or the
    * insert threw.
    */
   public boolean putSync(String key, Serializable object) {
      Future<Boolean> future = this.putAsync(key, object);

      // Keep waiting when interrupted; any other failure counts as false
      while (true) {
         try {
            return (Boolean)future.get();
         } catch (InterruptedException interrupted) {
            continue;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   public boolean clearSync() {
      Future<Boolean> future = this.clearAsync();

      while (true) {
         try {
            return (Boolean)future.get();
         } catch (InterruptedException interrupted) {
            continue;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Fills one list from three queries in order (tables, then keys, then values), all on the
    * caller's thread. A failing query adds only the rows read before its error, and the remaining
    * queries still run.
    */
   public List<String> getAllKeys() {
      LinkedList<String> keys = new LinkedList<>();
      collectTables(this.db, keys);
      collectKeys(this.db, keys);
      collectValues(this.db, keys);
      return keys;
   }

   /**
    * A second key formatter with its own pattern; writeKeyEntries uses both this one and
    * KeyFormatterUtil, each for a separate statement.
    */
   private static class KeyFormatter {
      public static String formatKey(String key) {
         return String.format(Locale.getDefault(), Strings.decrypt(""), key);
      }
   }

   /**
    * TransactionTask implements this interface itself, which lets one task wrap another.
    */
   interface DbTask {
      boolean execute(Database db);
   }
}
