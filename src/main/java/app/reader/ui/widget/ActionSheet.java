package app.reader.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

/**
 * A sheet of choices at the bottom of the screen: picking one closes the sheet and tells the
 * listener which, by its place in the list.
 */
public class ActionSheet extends AdEventSource {
    public interface OnSelectListener {
        void onSelect(int index);
    }

    private final LinearLayout items;
    private OnSelectListener listener = null;
    private TextView header = null;

    public ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.general__loading_view__page));
        setContentView(items);
        // The sheet sits at the bottom of the screen, full width, as tall as its items.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void addItem(int textId) {
        addItem(getContext().getString(textId));
    }

    public void addItem(String text) {
        // The index counts items only: the first item is 0 with or without a header. A view from
        // setContent is also a child, so items added after it are shifted by one.
        final int index = items.getChildCount() - (header == null ? 0 : 1);
        TextView item = new TextButton(getContext());
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener hears the choice.
                dismiss();
                if (listener != null) {
                    listener.onSelect(index);
                }
            }
        });
        // Each item is 48dp tall.
        items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(getContext(), 48)));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** A title over the items. */
    public void setHeader(int textId) {
        header = new TextView(getContext());
        header.setText(textId);
        header.setGravity(Gravity.CENTER);
        // Inserted at 0 so the header sits above any items already added.
        items.addView(header, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(getContext(), 48)));
    }

    /** A view of the caller's under the items (a panel in place of a list of items). */
    public void setContent(View content) {
        items.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The space at the items' sides (the reader's page margins). */
    public void setSidePadding(int padding) {
        items.setPadding(padding, items.getPaddingTop(), padding, items.getPaddingBottom());
    }
}
