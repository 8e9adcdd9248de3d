/*
 * Handles a tap on a payment notification. It records an analytics event and brings the task named
 * in the intent to the front. It then looks for that task in the recent-task list and cancels the
 * notification with the given tag when the task is not listed there.
 */
package com.xiaomi.payment.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.norlatix.common.base.BaseBroadcastReceiver;
import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.data.Utils;

import java.util.List;

/**
 * Task receiver.
 */
public class TaskReceiver extends BaseBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MistatisticUtils.sendAnalyticsData("notification_clicked");
        // A missing taskId extra yields -1, which fails the check below, so only the analytics
        // event is sent.
        int taskId = intent.getIntExtra("payment_taskId", -1);
        String tag = intent.getStringExtra("payment_notify_tag");
        if (taskId >= 0) {
            boolean taskFreshed = false;
            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);

            // Asks for every recent task while skipping unavailable ones; a task absent from this
            // list is treated as finished.
            List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(Integer.MAX_VALUE,
                    ActivityManager.RECENT_IGNORE_UNAVAILABLE);

            //if the task is finished, do nothing, but remove notification
            if (tasks == null) {
                Utils.cancelNotification(context, tag);
                return;
            }
            for (ActivityManager.RecentTaskInfo task : tasks) {
                if (task.id == taskId) {
                    taskFreshed = true;
                    break;
                }
            }
            if (!taskFreshed) {
                Utils.cancelNotification(context, tag);
            }
        }
    }
}
