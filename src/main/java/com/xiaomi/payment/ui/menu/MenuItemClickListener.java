package com.xiaomi.payment.ui.menu;

import android.view.View;
import android.widget.AdapterView;

/** Hears a click on a row of the wallet's menu. */
public interface MenuItemClickListener {
    /**
     * Gets the list, the row's view, its position and its id, as the list's own click gives them.
     */
    void onMenuItemClicked(AdapterView<?> parent, View view, int position, long id);
}
