package com.xiaomi.payment.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norlatix.common.base.BaseBroadcastReceiver;

import java.util.concurrent.CountDownLatch;

/**
 * Sms broadcast receiver.
 */
public class SmsBroadcastReceiver extends BaseBroadcastReceiver {

    /**
     * Written on the broadcast thread and read by the waiting sender thread, hence volatile.
     */
    private volatile int  result;

    private volatile CountDownLatch countDownLatch;

    @Override
    public void onReceive(Context context, Intent intent) {
        result = getResultCode();
        Log.d("SmsBroadcastReceiver", "sms sent, result:" + result);
        // Must be set through setCountDownLatch before a broadcast arrives, or this throws a
        // NullPointerException. Counting down releases the thread waiting for the send result.
        countDownLatch.countDown();
    }

    /**
     * Get result code of sending sms.
     *
     * @return result code of the sent broadcast
     */
    public int getResult() {
        return result;
    }

    public void reset() {
        // Puts the stored result back to 4 before a new send, so a stale code from an earlier
        // broadcast is not read.
        result = 4;
    }

    /**
     * Set countDownLatch to stop to broadcaster, which waits until this countDownLatch is down to zero
     *
     * @param countDownLatch A count down latch
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

}
