/*
 * The final step of the idle-check chain, which calls the page's runIdleCheck only while the page
 * is attached.
 */
package app.reader.personal;

import app.core.base.runtime.IdleHandler;

class IdleCheckHandler implements IdleHandler {
    final DelayedIdleCheck check;

    IdleCheckHandler(DelayedIdleCheck check) {
        this.check = check;
    }

    @Override
    public boolean idleRun() {
        if (this.check.runner.page.isAttached())
            this.check.runner.page.runIdleCheck();
        // Returns false whether or not the check ran.
        return false;
    }
}
