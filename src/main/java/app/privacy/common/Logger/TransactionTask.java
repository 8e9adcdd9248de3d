/*
 * Wraps a DbTask between beginTransaction and endTransaction, and marks the transaction successful
 * whenever the task returns without throwing.
 */
package app.privacy.common.Logger;

class TransactionTask implements ObjectStore.DbTask {
   final ObjectStore owner;
   final ObjectStore.DbTask task;

   TransactionTask(ObjectStore owner, ObjectStore.DbTask task) {
      this.owner = owner;
      this.task = task;
   }

   // Runs the wrapped task inside a transaction; a failing task yields false
   @Override
   public boolean execute(Database db) {
      db.beginTransaction();

      boolean success;
      try {
         success = this.task.execute(db);
         db.setTransactionSuccessful();
      } catch (Throwable e) {
         return false;
      } finally {
         // Runs on every path, so a throwing task's changes roll back. A task that returns false
         // still commits, since only a throw skips setTransactionSuccessful.
         db.endTransaction();
      }

      return success;
   }
}
