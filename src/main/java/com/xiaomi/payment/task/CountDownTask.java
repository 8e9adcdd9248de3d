/*
 * Reports a countdown through the task's progress channel on a background thread, one value a
 * second, until the count runs out or the task is cancelled.
 */
package com.xiaomi.payment.task;

import com.norlatix.common.base.Task;
import com.norlatix.common.data.SortedParameter;

/** Counts down the seconds of "count", telling each second that is left. */
public class CountDownTask extends Task<Integer, Void> {

    public CountDownTask(boolean runInThreadPool) {
        super(Void.class, runInThreadPool);
    }

    @Override
    protected void doInBackground(SortedParameter params, Void result) {
        // With count 3, progress reports 3, 2 and then 1, one second apart. A count of 0 or less
        // reports nothing, and cancelling stops the loop at the next check.
        for (int left = params.getInt("count"); left > 0 && !isCancelled(); left--) {
            updateProgress(left);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the countdown at once, and the seconds that remain are not
                // reported.
                return;
            }
        }
    }
}
