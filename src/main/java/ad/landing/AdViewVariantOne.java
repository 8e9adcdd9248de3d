/*
 * Renders exactly three ad items side by side: it makes the row horizontal, inflates a close
 * layout into the container, then inflates and binds one sub view per item.
 */
package ad.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources.LayoutIds;

public class AdViewVariantOne implements AdRenderer {
  private final TaobaoItemAdBinder binder;

  public AdViewVariantOne(TaobaoItemAdBinder binder) {
    this.binder = binder;
  }

  @Override
  public void render(Context context, AdItemList list, ViewGroup container, LinearLayout layout, AdActionListener listener) {
    layout.setOrientation(LinearLayout.HORIZONTAL);
    // 331 dp is only a minimum, so the row can grow wider but not narrower.
    layout.setMinimumWidth(DisplayUtils.dpToPx(context, 331F));
    LayoutInflater.from(context).inflate(LayoutIds.reading__taobao_item_ad_view_multi_close, container, true);
    final int size = list.size();
    final int padding = DisplayUtils.dpToPx(context, 14F);
    for (int i = 0; i < size; i++) {
      View subView = LayoutInflater.from(context).inflate(LayoutIds.reading__taobao_item_ad_view_sub_horizontal, layout, false);
      layout.addView(subView);
      // Spacers go only between items: three items give item, 14 dp space, item, space, item,
      // which is five children.
      if (i < size-1) {
        Space space = new Space(context);
        space.setMinimumWidth(padding);
        layout.addView(space);
      }
      // Binding happens after the sub view is already attached to the row.
      binder.bind(context, subView, list.getItem(i), true, listener);
    }
  }

  @Override
  public boolean canRender(AdItemList list) {
    return list.size() == 3;
  }
}
