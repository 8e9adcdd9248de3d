package com.xiaomi.payment.ui.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** The wallet's "more" menu, a popup list under its button. */
public interface ImmersionMenuPopupWindow {
    /**
     * With animated false, the popup closes at once, with no exit animation.
     */
    void dismiss(boolean animated);

    void setAdapter(BaseAdapter adapter);

    void setMenuItemClickListener(MenuItemClickListener listener);

    void show(View anchor, ViewGroup parent);
}
