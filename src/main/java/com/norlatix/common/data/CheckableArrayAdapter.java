/*
 * Adds single selection on top of ArrayAdapter: one stored position, -1 meaning none, is passed to
 * subclasses as an isSelected flag during binding. Both data updates drop the selection, and
 * setting a position redraws the list and reports the chosen item to an optional listener.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public abstract class CheckableArrayAdapter<T> extends ArrayAdapter<T> {
    public interface OnItemSelectedListener<Type> {
        void onSelected(Type type);
    }

    /**
     * Reset to -1 by every data update, since an old position may no longer point at the same
     * item.
     */
    protected int mSelectedPosition = -1;

    private OnItemSelectedListener<T> mListener;

    public CheckableArrayAdapter(Context context) {
        super(context);
    }

    public abstract void bindView(View view, int position, T item, boolean isSelected);

    @Override
    public final void bindView(View view, int position, T item) {
        bindView(view, position, item, mSelectedPosition != -1 && mSelectedPosition == position);
    }

    @Override
    public void updateData(ArrayList<T> data) {
        mSelectedPosition = -1;
        super.updateData(data);
    }

    @Override
    public void updateData(ArrayList<T> data, boolean appendBack) {
        mSelectedPosition = -1;
        super.updateData(data, appendBack);
    }

    /**
     * Unlike setPositionSelected, this does not call the listener.
     */
    public void clearSelection() {
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        if (mSelectedPosition == -1) {
            return null;
        }
        return (T) getItem(mSelectedPosition);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setPositionSelected(int position) {
        // Out-of-range positions clear the selection: with five items, position 7 becomes -1 and
        // the listener receives null.
        mSelectedPosition = (position < 0 || position >= getCount()) ?  -1 : position;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSelected(getSelectedItem());
        }
    }

    /**
     * Items not found leave the selection and the listener untouched.
     */
    public void setItemSelected(T t) {
        int index = indexOf(t);
        if (-1 != index) {
            setPositionSelected(index);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mListener = listener;
    }
}
