/*
 * Supplies the cells of an uneven home-page grid. A static helper wraps each grid info in a
 * HomeGridItemData that also carries the info's width and height span counts. The adapter maps
 * each item to one of four view types, inflates that type's layout from a static map, and binds
 * either a common grid view or a banner view. Every bound view gets the one click listener set
 * through setOnGridItemClickListener. getItemViewType, newView and bindView each work out the view
 * type from the info again.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.component.UnevenGrid;
import com.norlatix.common.data.ArrayAdapter;
import com.xiaomi.payment.data.UnevenGridData;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.component.BaseHomeGridCommonView;
import com.xiaomi.payment.ui.component.HomeBannerView;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeGridAdapter extends ArrayAdapter<HomeGridAdapter.HomeGridItemData> {

    /**
     * The span counts are copied into the base class's widthCount and heightCount fields; mInfo
     * keeps the same info object it was given.
     */
    public static class HomeGridItemData extends UnevenGrid.GridItemData {
        public UnevenGridData.SingleGridItemInfo mInfo;

        public void parseFromGrdiItemInfo(UnevenGridData.SingleGridItemInfo info) {
            mInfo = info;
            widthCount = info.mWidthCount;
            heightCount = info.mHeightCount;
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input. Null entries are skipped, so the
     * result can be shorter than the input.
     */
    public static ArrayList<HomeGridItemData> getGridItemDataByGridItemInfo(
            ArrayList<? extends UnevenGridData.SingleGridItemInfo> grids) {
        if (grids == null || grids.isEmpty()) {
            return null;
        }
        ArrayList<HomeGridItemData> gridItemDatas = new ArrayList<HomeGridItemData>();
        for (UnevenGridData.SingleGridItemInfo info : grids) {
            if (info != null) {
                HomeGridItemData data = new HomeGridItemData();
                data.parseFromGrdiItemInfo(info);
                gridItemDatas.add(data);
            }
        }
        return gridItemDatas;
    }

    public static interface GridItemClickListener {
        public void onGridItemClick(UnevenGridData.SingleGridItemInfo info);
    }

    /**
     * Holds the constructor's context, which newView uses for inflation.
     */
    private Context mContext;

    /**
     * Passed to each view when it is bound; it is null until set, and views bound earlier keep the
     * listener they got then.
     */
    private GridItemClickListener mItemClickListner;

    /**
     * Maps view type to layout. Types 1 and 2 share the two-by-one layout, and the map's size of 4
     * is also the view type count.
     */
    private static HashMap<Integer, Integer> sViewTypeLayoutMap;

    static {
        sViewTypeLayoutMap = new HashMap<Integer, Integer>();
        sViewTypeLayoutMap.put(0, R.layout.mibi_home_grid_common_item_one_one);
        sViewTypeLayoutMap.put(1, R.layout.mibi_home_grid_common_item_two_one);
        sViewTypeLayoutMap.put(2, R.layout.mibi_home_grid_common_item_two_one);
        sViewTypeLayoutMap.put(3, R.layout.mibi_home_grid_banner_item);
    }

    public HomeGridAdapter(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * A banner (item type 1) wins whatever its spans. Otherwise 1x1 gives 0, 2x1 gives 1, and any
     * other shape, for example 1x2 or 2x2, gives 2.
     */
    private int getViewTypeByGridType(UnevenGridData.SingleGridItemInfo itemInfo) {

        // item type 1 is a banner.
        if (itemInfo.mItemType == 1) {
            return 3;
        }

        int widthCount = itemInfo.mWidthCount;
        int heightCount = itemInfo.mHeightCount;

        if (widthCount == 1 && heightCount == 1) {
            return 0;
        } else if (widthCount == 2 && heightCount == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void bindView(View view, int position, HomeGridItemData data) {
        UnevenGridData.SingleGridItemInfo itemData = data.mInfo;
        int viewType = getViewTypeByGridType(itemData);

        // the single two-one & one-one grid type.
        if (viewType == 0 || viewType == 1 || viewType == 2) {
            // Types 0, 1 and 2 all inflate layouts whose root is treated as a
            // BaseHomeGridCommonView.
            BaseHomeGridCommonView grid = (BaseHomeGridCommonView) view;
            grid.bindItemInfo(itemData);
            grid.setOnGridItemClickListener(mItemClickListner);
        } else if (viewType == 3) {
            // banner type item.
            HomeBannerView bannerView = (HomeBannerView) view;
            bannerView.setOnBannerViewClickListener(mItemClickListner);
            // The cast relies on banner-type items being BannerGridItemInfo instances; any other
            // class throws ClassCastException.
            UnevenGridData.BannerGridItemInfo bannerItemInfo = (UnevenGridData.BannerGridItemInfo) itemData;
            bannerView.bindBannerInfo(bannerItemInfo.mInfos);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is no null check: each item and its info must be non-null.
        HomeGridItemData itemData = (HomeGridItemData) getItem(position);
        UnevenGridData.SingleGridItemInfo info = itemData.mInfo;
        return getViewTypeByGridType(info);
    }

    @Override
    public int getViewTypeCount() {
        return sViewTypeLayoutMap.size();
    }

    @Override
    public View newView(Context context, int position, HomeGridItemData itemData, ViewGroup parent) {
        int viewType = getViewTypeByGridType(itemData.mInfo);

        // The layout is chosen by the same view type that getItemViewType reports, so a view
        // offered for reuse matches the layout its position needs.
        return LayoutInflater.from(mContext).inflate(sViewTypeLayoutMap.get(viewType),
                parent, false);
    }

    public void setOnGridItemClickListener(GridItemClickListener clickListener) {
        mItemClickListner = clickListener;
    }
}
