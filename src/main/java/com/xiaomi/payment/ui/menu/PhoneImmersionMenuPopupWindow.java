/*
 * Shows the wallet menu as a ListView inside a PopupWindow, placed just below the anchor view. Row
 * clicks are passed to the listener set through setMenuItemClickListener, and clicks made before
 * any listener is set are dropped. The window width comes from a dimension resource and its height
 * fits the rows.
 */
package com.xiaomi.payment.ui.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/** Phone version of the wallet's menu: a list in a popup dropped from the menu button. */
public class PhoneImmersionMenuPopupWindow extends PopupWindow implements ImmersionMenuPopupWindow {
    private final ListView mList;
    private MenuItemClickListener mListener;

    public PhoneImmersionMenuPopupWindow(Context context) {
        super(context);
        mList = new ListView(context);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click with no listener set is ignored.
                if (mListener != null) {
                    mListener.onMenuItemClicked(parent, view, position, id);
                }
            }
        });
        setContentView(mList);
        setWidth(context.getResources().getDimensionPixelSize(
                com.xiaomi.payment.platform.R.dimen.mibi_immersion_menu_window_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and touchable outside lets the popup take key input and close when the
        // user touches outside it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    @Override
    public void dismiss(boolean animated) {
        // Setting the animation style to 0 turns off the exit animation. The style is not restored
        // afterwards, so later shows of this window run without animation as well.
        if (!animated) {
            setAnimationStyle(0);
        }
        dismiss();
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        mList.setAdapter(adapter);
    }

    @Override
    public void setMenuItemClickListener(MenuItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void show(View anchor, ViewGroup parent) {
        // The popup opens directly below the anchor, aligned with its left edge.
        showAsDropDown(anchor);
    }
}
