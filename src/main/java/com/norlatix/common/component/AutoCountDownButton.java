/*
 * Counts down on the main thread from the number setTickNum gave. startTick posts the start notice
 * at once and the first tick a second later. Each tick lowers the count and posts itself again
 * until the count runs out. stopTick and detaching from the window remove every callback still
 * posted.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/** A button that counts down a number of seconds, telling its listener each second. */
public class AutoCountDownButton extends Button {

    public interface CountDownListener {
        void onCountDownStart();

        void onCountDownProgress(int second);

        void onCountDownEnd();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CountDownListener mListener;
    /**
     * mTickNum is where each count starts; mLeft is what remains of the current one.
     */
    private int mTickNum;
    private int mLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With tickNum 3, the ticks at 1s and 2s report 2 and 1, and the tick at 3s reaches 0
            // and reports the end. A tickNum of 0 or less ends at the first tick.
            mLeft--;
            if (mLeft > 0) {
                if (mListener != null) {
                    mListener.onCountDownProgress(mLeft);
                }
                mHandler.postDelayed(this, 1000);
            } else if (mListener != null) {
                mListener.onCountDownEnd();
            }
        }
    };

    public AutoCountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTickNum(int tickNum) {
        mTickNum = tickNum;
    }

    public void setCountDownListener(CountDownListener listener) {
        mListener = listener;
    }

    /** Starts the count; the listener hears of the start once the first second has run. */
    public void startTick() {
        // Drops a tick still posted, so a second startTick doesn't run two counts side by side.
        mHandler.removeCallbacks(mTick);
        mLeft = mTickNum;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCountDownStart();
                }
            }
        });
        mHandler.postDelayed(mTick, 1000);
    }

    public void stopTick() {
        // Also drops a start notice not yet run; the listener hears no end after this.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
