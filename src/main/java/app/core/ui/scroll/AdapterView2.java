package app.core.ui.scroll;

import android.view.View;

/** A view that shows the items of an adapter, one view each. */
public interface AdapterView2 {
    /** Hears a tap on an item (the list's {@link app.core.base.ui.OnItemClickListener}). */
    interface ItemClickListener extends app.core.base.ui.OnItemClickListener {
    }

    /** The view that shows the item of the index; null while it is not shown. */
    View getItemView(int index);

    int getItemCount();
}
