package app.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A cloud row's full view (cover, name, sizes and action), as shown outside of picking. */
public class ItemViewHolder extends LinearLayout {
    /**
     * Takes attributes so it can be built from a layout.
     */
    public ItemViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
