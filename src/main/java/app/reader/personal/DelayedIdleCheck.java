/*
 * The middle step of the idle-check chain: when run, it queues an IdleCheckHandler on IdleQueue
 * with a DisplayUtils.toMillis(4) argument.
 */
package app.reader.personal;

import app.core.ui.scroll.DisplayUtils;
import app.core.base.runtime.IdleQueue;

class DelayedIdleCheck implements Runnable {
    final AutoLoginRunner runner;

    DelayedIdleCheck(AutoLoginRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        IdleQueue.addIdleHandler(new IdleCheckHandler(this), DisplayUtils.toMillis(4));
    }
}
