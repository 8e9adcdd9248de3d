/*
 * Renders an ad list that holds exactly one item. canRender accepts only a size of one. render
 * sets the container to 207 by 296 dp, inflates a close layout into the outer view and the item
 * layout into the container, then has the binder fill it from the first item.
 */
package ad.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

public class SingleAdViewBinder implements AdRenderer {
    private final TaobaoItemAdBinder renderer;

    public SingleAdViewBinder(TaobaoItemAdBinder renderer) {
        this.renderer = renderer;
    }

    @Override
    public void render(Context context, AdItemList items, ViewGroup view, LinearLayout container, AdActionListener actionListener) {
        // The container must already have layout params, and their width and height are changed in
        // place.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = DisplayUtils.dpToPx(context, 207.0f);
        params.height = DisplayUtils.dpToPx(context, 296.0f);
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.reading__taobao_item_ad_view_single_close, view, true);
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.reading__taobao_item_ad_view_sub_single, container, true);
        // Reading item 0 relies on canRender having confirmed there is exactly one item; the
        // binder receives false as its flag.
        this.renderer.bind(context, container, items.getItem(0), false, actionListener);
    }

    @Override
    public boolean canRender(AdItemList ads) {
        return ads.size() == 1;
    }
}
