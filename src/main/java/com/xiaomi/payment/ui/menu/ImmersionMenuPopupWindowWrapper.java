/*
 * Hides which immersion menu popup is in use. The constructor picks the pad or phone
 * implementation once from Utils.isPad(), and each method forwards to it.
 */
package com.xiaomi.payment.ui.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlatix.common.data.Utils;

public class ImmersionMenuPopupWindowWrapper {
    /**
     * Set in the constructor and never null afterwards, so the forwarding methods need no check.
     */
    private ImmersionMenuPopupWindow mImmersionMenuPopupWindow;

    public ImmersionMenuPopupWindowWrapper(Context context) {
        if (Utils.isPad()) {
            mImmersionMenuPopupWindow = new PadImmersionMenuPopupWindow(context);
        } else {
            mImmersionMenuPopupWindow = new PhoneImmersionMenuPopupWindow(context);
        }
    }

    /**
     * Defaults to an animated dismiss.
     */
    public void dismiss() {
        dismiss(true);
    }

    public void dismiss(boolean animated) {
        mImmersionMenuPopupWindow.dismiss(animated);
    }

    public void setAdapter(BaseAdapter adapter) {
        mImmersionMenuPopupWindow.setAdapter(adapter);
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        mImmersionMenuPopupWindow.setMenuItemClickListener(listener);
    }

    /**
     * Forwards the anchor and the parent unchanged; each implementation decides how to use them.
     */
    public void showImmersionMenu(View anchor, ViewGroup parent) {
        mImmersionMenuPopupWindow.show(anchor, parent);
    }
}
