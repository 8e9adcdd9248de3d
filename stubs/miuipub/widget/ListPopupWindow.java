package miuipub.widget;

import android.content.Context;

/** Stand-in for the vendor's styled list popup: the platform's list popup. */
public class ListPopupWindow extends android.widget.ListPopupWindow {

    public ListPopupWindow(Context context) {
        super(context);
    }

    /** Closes the popup; the platform's popup has no closing animation to leave out. */
    public void dismiss(boolean animated) {
        dismiss();
    }
}
