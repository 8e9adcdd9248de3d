/*
 * Shows guide entries as GuideGridItem cells. newView inflates a cell and calls bind once, and
 * bindView passes each position's entry to rebind. bindView is final, so subclasses cannot change
 * how cells are bound.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.ArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;
import com.xiaomi.payment.ui.item.GuideGridItem;

public class GuideInfoGridAdapter extends ArrayAdapter<RxHomePageGridTask.Result.GuideItemType> {
    public GuideInfoGridAdapter(Context context) {
        super(context);
    }

    @Override
    public final void bindView(View view, int position, RxHomePageGridTask.Result.GuideItemType guideItemType) {
        // A null entry fails at once, and the message gives the position.
        if (guideItemType == null) {
            throw new IllegalStateException("GuideItemData data is null at this position " + position);
        }

        ((GuideGridItem) view).rebind(guideItemType);
    }

    @Override
    public View newView(Context context, int position, RxHomePageGridTask.Result.GuideItemType guideItemType, ViewGroup parent) {
        // Inflates from the adapter's stored context; bind runs once per created cell, before any
        // rebind.
        GuideGridItem guideGridItem = (GuideGridItem) LayoutInflater.from(mContext).inflate(R.layout.mibi_guide_grid_item,
                parent, false);
        guideGridItem.bind();
        return guideGridItem;
    }
}
