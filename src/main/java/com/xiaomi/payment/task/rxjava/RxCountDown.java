package com.xiaomi.payment.task.rxjava;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds down on the main thread: the listener hears the start with the count, each
 * second that is left, and the end.
 */
public class RxCountDown {

    public interface ICountDownListener {
        void onStart(long count);

        void onProgress(long count);

        void onCompleted();

        void onError();
    }

    public static void start(final int seconds, final ICountDownListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private long mLeft = seconds;
            private boolean mStarted;

            @Override
            public void run() {
                // The first run only reports the start; every later run, a second apart, takes one
                // off.
                if (!mStarted) {
                    mStarted = true;
                    listener.onStart(mLeft);
                } else {
                    mLeft--;
                }
                // A count of 0 or less completes right after onStart.
                if (mLeft <= 0) {
                    listener.onCompleted();
                    return;
                }
                // Skips the first run, so onStart gets the full count and onProgress counts down
                // from one less. For 3: start 3, progress 2 and 1, then completed.
                if (mLeft < seconds) {
                    listener.onProgress(mLeft);
                }
                handler.postDelayed(this, 1000);
            }
        });
    }
}
