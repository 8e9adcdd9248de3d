/*
 * Row for a single search word whose view type comes from the caller, so one class fills several
 * row kinds. It recycles views like the other items by borrowing widget references from the tagged
 * item. getCloseView exposes the close widget, which this class never wires up itself.
 */
package app.store.search.suggest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.reader.res.AppResources;

public class HotWordItem extends BaseItem {
    private View closeView;
    private ImageView iconView;
    private TextView titleView;
    private final int type;

    @Override // app.store.search.suggest.PageObject
    public int getViewType() {
        return this.type;
    }

    public HotWordItem(String str, int i) {
        this.text = str;
        this.type = i;
    }

    @Override // app.store.search.suggest.PageObject
    public View getView(View view, ViewGroup viewGroup, String str) {
        View reusableView = getReusableView(view);
        if (reusableView == null) {
            // Passing the parent with attach set to false gives the row its layout params while
            // the list still attaches it.
            reusableView = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.LayoutIds.store__hot_word_item_view, viewGroup, false);
            this.titleView = (TextView) reusableView.findViewById(AppResources.IdRes.store__hot_word_item_view__text);
            this.iconView = (ImageView) reusableView.findViewById(AppResources.IdRes.store__hot_word_item_view__icon);
            this.closeView = reusableView.findViewById(AppResources.IdRes.store__hot_word_item_view__close);
        } else {
            HotWordItem hotWordItem = (HotWordItem) reusableView.getTag();
            this.titleView = hotWordItem.titleView;
            this.iconView = hotWordItem.iconView;
            this.closeView = hotWordItem.closeView;
        }
        this.titleView.setText(this.text);
        // Type 2 gets the history icon and any other type the hint icon. Clicks fall to
        // BaseItem.onClick, which uses the same type to pick the analytics source.
        this.iconView.setImageResource(getViewType() == 2 ? AppResources.DrawableIds.search__hot_world_item_view__history : AppResources.DrawableIds.search__hot_world_item_view__hint);
        bindTag(reusableView);
        return reusableView;
    }

    public View getCloseView() {
        return this.closeView;
    }
}
