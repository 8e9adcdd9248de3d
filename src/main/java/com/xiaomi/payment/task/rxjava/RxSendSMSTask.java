/*
 * Sends one SMS and blocks the calling thread until a broadcast reports the send outcome, then
 * stores a result code. doLoad first checks its inputs and whether a SIM is present. It then
 * registers an SmsBroadcastReceiver for the action and sends with a pending intent for that same
 * action. Finally it waits on a latch held by the receiver, maps the receiver's code and
 * unregisters the receiver.
 */
package com.xiaomi.payment.task.rxjava;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.task.rxjava.RxTask;
import com.xiaomi.payment.receiver.SmsBroadcastReceiver;

import java.util.concurrent.CountDownLatch;

public class RxSendSMSTask<TaskResult extends RxSendSMSTask.Result> extends RxTask<TaskResult> {
    protected String mSMSNumber;
    protected String mSMSContent;
    protected String mSMSAction;
    protected Context mContext;

    public static class Result {
        public int mResultCode;
    }

    public RxSendSMSTask(Context context, String smsNumber, String smsContent, String smsAction, Class<TaskResult> cls) {
        super(cls);
        mContext = context;
        mSMSNumber = smsNumber;
        mSMSContent = smsContent;
        mSMSAction = smsAction;
    }

    private void sendMessage(PendingIntent sentIntent) {
        SmsManager.getDefault().sendTextMessage(mSMSNumber, null, mSMSContent, sentIntent, null);
    }

    @Override
    protected void doLoad(TaskResult result) throws PaymentException {
        // Validation codes are 104 for an empty number or content, 105 for an empty action, and
        // 101 when there is no SIM. These returns happen before any receiver is registered, so
        // there is nothing to unregister.
        if (mSMSNumber.isEmpty() || mSMSContent.isEmpty()) {
            result.mResultCode = 104;
            return;
        }

        if (mSMSAction.isEmpty()) {
            result.mResultCode = 105;
            return;
        }
        // 检查SIM卡状态
        TelephonyManager telManager = (TelephonyManager) mContext.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (!telManager.hasIccCard()) {
            result.mResultCode = 101;
            return;
        }

        // 准备短信和广播
        Intent sendIntent = new Intent(mSMSAction);
        // Restricting the broadcast to this app's package keeps other apps from receiving it.
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        sendIntent.setPackage(mContext.getPackageName());
        PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, sendIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // 等待发送短信的结果
        CountDownLatch countDownLatch = new CountDownLatch(1);

        // 准备接收广播
        IntentFilter intentFilter = new IntentFilter(mSMSAction);
        SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
        receiver.setCountDownLatch(countDownLatch);
        receiver.reset();
        // The receiver is registered before sendMessage so that the sent broadcast cannot arrive
        // before anything is listening.
        mContext.registerReceiver(receiver, intentFilter);

        // 发送短信
        sendMessage(sentIntent);
        try {
            // Only the receiver was given this latch, so the wait ends when it counts down. An
            // interrupt is only logged, and the receiver's current result is read anyway.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 获取结果
        int resultCode = receiver.getResult();
        // Receiver codes 1 and 3 both become 103, and 2 becomes 102. Any other value is stored
        // unchanged, so for example 0 stays 0.
        switch (resultCode) {
            case 1:
                resultCode = 103;
                break;
            case 2:
                resultCode = 102;
                break;
            case 3:
                resultCode = 103;
                break;
            default:
                break;
        }
        result.mResultCode = resultCode;

        mContext.unregisterReceiver(receiver);
    }
}
