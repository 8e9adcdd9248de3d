/*
 * Adapts an ObjectStore.DbTask into a Callable so the store's executor can run it on the owner's
 * database, reporting any thrown error as false.
 */
package app.privacy.common.Logger;

import java.util.concurrent.Callable;

class CallableDbTask implements Callable {
   final ObjectStore owner;
   final ObjectStore.DbTask task;

   CallableDbTask(ObjectStore owner, ObjectStore.DbTask task) {
      this.owner = owner;
      this.task = task;
   }

   public Boolean run() throws Exception {
      boolean result;
      try {
         result = this.task.execute(this.owner.db);
      } catch (Throwable e) {
         result = false;
         return result;
      }

      return result;
   }

   @Override
   public Object call() throws Exception {
      return run();
   }
}
