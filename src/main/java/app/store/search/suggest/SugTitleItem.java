/*
 * Shows one line of text in the plain suggestion layout with view type 0, so a tap uses
 * BaseItem.onClick, which sets the hit word and records the first analytics source.
 */
package app.store.search.suggest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.reader.res.AppResources;
import app.reader.ui.widget.TimeFormatter;

public class SugTitleItem extends BaseItem {
    private TextView titleView;

    public SugTitleItem(String str) {
        this.text = str;
    }

    @Override // app.store.search.suggest.PageObject
    public int getViewType() {
        return 0;
    }

    @Override // app.store.search.suggest.PageObject
    public View getView(View view, ViewGroup viewGroup, String str) {
        View reusableView = getReusableView(view);
        if (reusableView == null) {
            // Shares SugItem's layout, but view types 0 and 3 differ, so recycled views never pass
            // between the two classes. Only the title widget is filled in here.
            reusableView = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.LayoutIds.store__sug_item_view, null);
            this.titleView = (TextView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__title);
        } else {
            this.titleView = ((SugTitleItem) reusableView.getTag()).titleView;
        }
        this.titleView.setText(TimeFormatter.format(this.text, str, -27605));
        bindTag(reusableView);
        return reusableView;
    }
}
