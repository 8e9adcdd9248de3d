/*
 * A pad-style immersion menu built on the library's ListPopupWindow, with a transparent list
 * selector and a fixed width taken from a dimension. Item clicks go to the current
 * MenuItemClickListener. Dismissing clears both the listener and the anchor, so callers must set
 * the listener again before each show.
 */
package com.xiaomi.payment.ui.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import miuipub.v6.R;
import miuipub.widget.ListPopupWindow;

public class PadImmersionMenuPopupWindow extends ListPopupWindow implements
        ImmersionMenuPopupWindow {
    private MenuItemClickListener mMenuItemClickedListener;

    public PadImmersionMenuPopupWindow(Context context) {
        super(context);
        setListSelector(context.getResources().getDrawable(R.color.v6_transparent));
        setWidth(context.getResources().getDimensionPixelSize(
                com.xiaomi.payment.platform.R.dimen.mibi_immersion_menu_window_width));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks that arrive while no listener is set are dropped.
                if (mMenuItemClickedListener != null) {
                    mMenuItemClickedListener.onMenuItemClicked(parent, view, position, id);
                }
            }
        });
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing these drops the references to the caller's listener and anchor view
                // once the popup closes.
                mMenuItemClickedListener = null;
                setAnchorView(null);
            }
        });
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setMenuItemClickListener(MenuItemClickListener listener) {
        mMenuItemClickedListener = listener;
    }

    @Override
    public void show(View anchor, final ViewGroup parent) {
        // The parent argument is not used here; the popup is placed by its anchor.
        setAnchorView(anchor);
        show();
    }
}
