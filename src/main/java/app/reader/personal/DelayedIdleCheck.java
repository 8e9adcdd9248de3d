package app.reader.personal;

import app.core.ui.scroll.DisplayUtils;
import app.ui.thread.IdleScheduler;

class DelayedIdleCheck implements Runnable {
    final AutoLoginRunner runner;

    DelayedIdleCheck(AutoLoginRunner runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        IdleScheduler.addIdleHandler(new IdleCheckHandler(this), DisplayUtils.toPixels(4));
    }
}
