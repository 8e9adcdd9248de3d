/*
 * Backs a list view with a list of items of type T: the data methods replace, append or clear the
 * list and notify observers, while getView reuses a recycled view or asks newView for one, then
 * always hands it to bindView with the item at that position. A null list reads as empty, with a
 * count of zero.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected ArrayList<T> mData;

    public ArrayAdapter(Context context) {
        mContext = context;
        mData = null;
    }

    /**
     * Keeps the caller's list rather than a copy; null marks the data invalid instead of merely
     * changed.
     */
    public void updateData(ArrayList<T> data) {
        if (data != null) {
            mData = data;
            notifyDataSetChanged();
        } else {
            mData = null;
            notifyDataSetInvalidated();
        }
    }

    public void updateData(ArrayList<T> data, boolean appendBack) {
        if (data == null) {
            return;
        }

        if (mData == null) {
            mData = new ArrayList<T>();
        }

        // Copying first matters when data is the very list held in mData: clearing mData would
        // otherwise empty the source before addAll runs.
        if (!appendBack) {
            data = new ArrayList<T>(data);
            mData.clear();
        }

        mData.addAll(data);
        notifyDataSetChanged();
    }

    public ArrayList<T> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= getCount()) {
            throw new IllegalStateException("couldn't get view at this position " + position);
        }
        return mData != null ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mData != null ? position : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (mData == null) {
            throw new IllegalStateException("this should only be called when the data is valid");
        }

        if (position < 0 || position >= mData.size()) {
            throw new IllegalStateException("couldn't get view at this position " + position);
        }

        // A recycled convertView skips newView, so bindView has to set every visible field itself.
        T item = mData.get(position);
        View view = convertView;
        if (view == null) {
            view = newView(mContext, position, item, parent);
        }

        bindView(view, position, item);
        return view;
    }

    public abstract View newView(Context context, int position, T item, ViewGroup parent);

    public abstract void bindView(View view, int position, T item);

    /**
     * Expects data to have been set, since it asks mData directly.
     */
    public int indexOf(T item) {
        return mData.indexOf(item);
    }

}
