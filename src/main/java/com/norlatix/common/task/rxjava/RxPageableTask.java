/*
 * Adds paging to a payment task's request. Callers reset with setFirstPage or advance with
 * nextPage, then setParams sends the current page with a fixed size of 20.
 */
package com.norlatix.common.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;

public abstract class RxPageableTask<R> extends RxBasePaymentTask<R> {

    private final int FIRST_PAGE = 1;
    private final int PAGE_SIZE = 20;
    /**
     * Defaults to 0, so pageNo is 0 until setFirstPage runs.
     */
    private int mPage;

    public RxPageableTask(Context context, Session session, Class<R> type) {
        super(context, session, type);
    }

    public void nextPage() {
        mPage++;
    }

    public void setFirstPage() {
        mPage = FIRST_PAGE;
    }

    @Override
    public void setParams(SortedParameter parameter) {
        parameter.add("pageNo", mPage);
        parameter.add("pageSize", PAGE_SIZE);

        super.setParams(parameter);
    }
}
