/*
 * Steps through a fixed list of query intervals, starting one RxCountDown per step and relaying
 * its start, progress and completion events to the AutoQuerierCallback given at construction.
 * mQueryIndex marks the next interval and mQueryCount counts the countdowns started. query()
 * starts the current interval without moving on, while queryNext() starts it and then advances.
 * With {0, 1, 1}, three queryNext() calls use 0, 1 and 1, and a fourth returns false.
 */
package com.xiaomi.payment.ui.fragment.query;

import com.xiaomi.payment.task.rxjava.RxCountDown;

/**
 *   执行轮询查询
 *
 */
public class AutoQuerier {

    public interface AutoQuerierCallback {

        void onStart(long count);

        void onProgressUpdate(long count);

        void onComplete();

    }

    private int[] mQueryInterval;

    /**
     * Only queryNext advances this, and it equals the array length once every interval has been
     * used.
     */
    private int mQueryIndex = 0;

    private int mQueryCount = 0;

    private AutoQuerierCallback mAutoQuerierback;

    public AutoQuerier(int[] queryInterval, AutoQuerierCallback backcall) {
        mQueryInterval = queryInterval;
        mAutoQuerierback = backcall;
    }

    private RxCountDown.ICountDownListener mICountDownListener = new RxCountDown.ICountDownListener() {
        @Override
        public void onStart(long count) {
            mAutoQuerierback.onStart(count);
        }

        @Override
        public void onProgress(long count) {
            mAutoQuerierback.onProgressUpdate(count);
        }

        @Override
        public void onCompleted() {
            mAutoQuerierback.onComplete();
        }

        @Override
        public void onError() {

        }
    };

    /**
     *  返回查询的次数
     */
    public int getQueryCount() {
        return mQueryCount;
    }

    public boolean hasNext() {
        return mQueryIndex < mQueryInterval.length;
    }

    public boolean query() {
        if (!hasNext()) {
            return false;
        }
        RxCountDown.start(mQueryInterval[mQueryIndex], mICountDownListener);

        // Counts every successful start, including repeated query() calls on the same interval.
        ++mQueryCount;
        return true;
    }

    public boolean queryNext() {
        boolean ret = query();
        if (ret) {
            ++mQueryIndex;
        }
        return ret;
    }

}
