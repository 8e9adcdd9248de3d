/*
 * Shows amounts (named in cents by the setters) in a checkable grid that is padded to whole rows
 * and can hold a free-entry edit cell in its last cell. updateData rebuilds two parallel lists
 * from the accumulated amounts: mData holds values and mTypeData holds view type codes.
 * getItemViewType, newView, bindView and the selection methods all read mTypeData. setEditable
 * must be called before updateData and setEditItemDenomination to have effect. Unit, limits and
 * edit denomination reach only views that newView creates after they are set.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.component.CommonGridViewItem;
import com.norlatix.common.data.CheckableArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.component.DenominationEditText;
import com.xiaomi.payment.ui.component.DenominationGridViewEditItem;
import com.xiaomi.payment.ui.component.DenominationGridViewNormalItem;

import java.util.ArrayList;

// View types: 0 = normal item, 1 = empty filler item, 2 = edit item.
public class DenominationGridAdatper extends CheckableArrayAdapter<Long> {

    /**
     * Equals the number of view type codes used: 0, 1 and 2.
     */
    private final int TYPE_COUNT = 3;

    /**
     * The caller's amounts without padding, kept apart so that append mode can rebuild the padded
     * list from every amount added so far.
     */
    private ArrayList<Long> mOriginData;

    /**
     * Runs parallel to mData: entry i is the view type at position i. It stays null until the
     * first non-null updateData.
     */
    private ArrayList<Integer> mTypeData;

    /**
     * Column count from an integer resource, used for row padding; a value of zero would make the
     * modulo in updateData throw.
     */
    private int mGridColums;

    private LayoutInflater mInflater;

    private long mEditItemDenomination;

    private long mEditItemMaxDenomination;

    private long mEditItemMinDenomination;

    private String mUnit;

    private boolean mCanEdit;

    private boolean mUnitAlwaysVisible = false;

    private DenominationEditText.OnDenominationEditChangedListener mEditItemTextListener;

    public DenominationGridAdatper(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mCanEdit = false;
        mGridColums = context.getResources().getInteger(R.integer.mibi_num_grid_columns);
    }

    /**
     * The first index that holds type 2, or -1 when no edit cell was added.
     */
    private int getEditItemPosition() {
        return mTypeData.indexOf(2);
    }

    @Override
    public void bindView(View view, int position, Long data, boolean isChecked) {
        // Filler cells (type 1) are never bound; they stay the disabled empty views that newView
        // created.
        int type = getItemViewType(position);
        if (type == 0) {
            DenominationGridViewNormalItem normalView = (DenominationGridViewNormalItem) view;
            normalView.setDenomination(data);
            normalView.setChecked(isChecked);
        } else if (type == 2) {
            DenominationGridViewEditItem editView = (DenominationGridViewEditItem) view;
            editView.setChecked(isChecked);
            // The listener is attached again on every bind, so a reused edit cell reports to the
            // current listener.
            editView.setEditChangedListener(mEditItemTextListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position <= mTypeData.size()) {
            return mTypeData.get(position);
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View newView(Context context, int position, Long data, ViewGroup parent) {
        int type = getItemViewType(position);

        // The edit cell gets its unit, limits and starting denomination only here, when the view
        // is created.
        if (type == 2) {
            DenominationGridViewEditItem editItem = (DenominationGridViewEditItem) mInflater.inflate(
                    R.layout.mibi_grid_item_edit, parent, false);
            editItem.setUnitAlwaysVisible(mUnitAlwaysVisible);
            editItem.setUnit(mUnit);
            editItem.setMaxMinDenomination(mEditItemMaxDenomination, mEditItemMinDenomination);
            editItem.setDenomination(mEditItemDenomination);
            return editItem;
        } else if (type == 0) {
            DenominationGridViewNormalItem gridViewItem = (DenominationGridViewNormalItem) mInflater.inflate(
                    R.layout.mibi_grid_item_normal, parent, false);
            gridViewItem.setUnitAlwaysVisible(mUnitAlwaysVisible);
            gridViewItem.setUnit(mUnit);
            return gridViewItem;
        } else {
            CommonGridViewItem emptyView = (CommonGridViewItem) mInflater.inflate(R.layout.mibi_grid_item_empty,
                    parent, false);
            // Filler cells are disabled so they cannot be pressed.
            emptyView.setEnabled(false);
            return emptyView;
        }
    }

    /**
     * Set edit item denomination.
     */
    public void setEditItemDenomination(long denominationInCent) {
        // When editing is off, the stored value is forced to 0.
        if (mCanEdit) {
            mEditItemDenomination = denominationInCent;
        } else {
            mEditItemDenomination = 0;
        }
    }

    /**
     * Set the max and min denomination value for edit item.
     */
    public void setEditItemMaxMinDenomination(long maxDenominationInCent, long minDenominationInCent) {
        mEditItemMaxDenomination = maxDenominationInCent;
        mEditItemMinDenomination = minDenominationInCent;
    }

    public void setEditable(boolean editable) {
        mCanEdit = editable;
    }

    @Override
    public void setItemSelected(Long denominationInCent) {
        int position = indexOf(denominationInCent);
        // 如果需要选中的金额没有找到，说明是edite view
        if (-1 == position) {
            // When editing is off, this index is -1; getItemViewType(-1) returns 1, so
            // setPositionSelected returns and nothing is selected.
            position = getEditItemPosition();
            setEditItemDenomination(denominationInCent);
        }
        setPositionSelected(position);
    }

    public void setOnEditChangedListener(DenominationEditText.OnDenominationEditChangedListener textListener) {
        mEditItemTextListener = textListener;
    }

    @Override
    public void setPositionSelected(int position) {

        // Filler positions are ignored. The edit cell bypasses the base selection logic: it only
        // records the position and refreshes. Normal cells go through the base class.
        int type = getItemViewType(position);

        if (type == 1) {
            return;
        }

        if (type == 2) {
            mSelectedPosition = position;
            notifyDataSetChanged();
            return;
        }

        super.setPositionSelected(position);
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setUnitAlwaysVisible(boolean alwaysVisible) {
        mUnitAlwaysVisible = alwaysVisible;
    }

    /**
     * Put the edit item at the end of this Adapter.
     */
    @Override
    public void updateData(ArrayList<Long> data) {
        updateData(data, false);
    }

    @Override
    public void updateData(ArrayList<Long> data, boolean append) {
        // A null list changes nothing, and the previous contents and selection stay.
        if (data == null) {
            return;
        }

        // With append false, earlier amounts are dropped; with append true, the new amounts are
        // added after them.
        if (mOriginData == null) {
            mOriginData = new ArrayList<Long>();
        } else {
            if (!append) {
                mOriginData.clear();
            }
        }
        mOriginData.addAll(data);

        if (mData == null) {
            mData = new ArrayList<Long>();
        } else {
            mData.clear();
        }

        if (mTypeData == null) {
            mTypeData = new ArrayList<Integer>();
        } else {
            mTypeData.clear();
        }

        // Every real amount becomes a normal cell (type 0).
        for (int i = 0; i < mOriginData.size(); i++) {
            mData.add(mOriginData.get(i));
            mTypeData.add(0);
        }

        // Pads the list to whole rows. With 3 columns and 4 amounts the target is (4/3+1)*3 = 6,
        // so 2 fillers are added; with 6 amounts the count already divides evenly and none are
        // added.
        int originCount = mOriginData.size();
        int needAddEmptyViewCount = 0;
        if (originCount % mGridColums != 0) {
            needAddEmptyViewCount = (originCount / mGridColums + 1) * mGridColums;
        } else {
            needAddEmptyViewCount = mOriginData.size();
        }
        needAddEmptyViewCount -= mOriginData.size();

        for (int i = 0; i < needAddEmptyViewCount; i++) {
            mData.add(Long.valueOf(0));
            mTypeData.add(1);
        }

        // With editing on, the last cell becomes the edit cell. If padding was added, a filler
        // turns into it. If the rows were already full, the last amount's cell is replaced: with 3
        // columns and 6 amounts, position 5 becomes the edit cell.
        if (mCanEdit) {
            // the edit item takes the last cell of the grid.
            if (mData.isEmpty()) {
                // An empty grid gets one placeholder, so there is a cell to turn into the edit
                // cell.
                mData.add(Long.valueOf(0));
                mTypeData.add(1);
            }
            mData.set(mData.size() - 1, Long.valueOf(0));
            mTypeData.set(mTypeData.size() - 1, 2);
        }

        // The selection is cleared because positions may now point to different amounts.
        clearSelection();
    }
}
