/*
 * Turns menu item data into MenuListItem rows. newView inflates a row and calls bind once per
 * created view, and bindView only passes each position's data to rebind. One-time setup therefore
 * runs once per view, not once per position.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.ArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.item.MenuListItem;

public class CustomImmersionMenuAdapter extends ArrayAdapter<MenuListItem.ItemData> {
    /**
     * Protected, so subclasses can inflate their own rows with the same inflater.
     */
    protected LayoutInflater mInflater;

    public CustomImmersionMenuAdapter(Context context) {
        super(context);

        mInflater = LayoutInflater.from(context);
    }

    /**
     * itemData goes to rebind unchanged, null included; this adapter does no null check of its
     * own.
     */
    @Override
    public void bindView(View view, int position, MenuListItem.ItemData itemData) {
        ((MenuListItem) view).rebind(itemData);
    }

    @Override
    public View newView(Context context, int position, MenuListItem.ItemData itemData, ViewGroup parent) {
        MenuListItem menuItem = (MenuListItem) mInflater.inflate(R.layout.mibi_menu_list_item, parent, false);
        // bind runs once, when the view is created; later bindView calls rely on it having run
        // before rebind.
        menuItem.bind();
        return menuItem;
    }
}
