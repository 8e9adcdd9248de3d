/*
 * Renders exactly three ad items stacked vertically, separated by thin grey dividers, inside a
 * container padded 13 dp on the left and right.
 */
package ad.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources.LayoutIds;

public class AdViewVariantTwo implements AdRenderer {
  private final TaobaoItemAdBinder binder;

  public AdViewVariantTwo(TaobaoItemAdBinder binder) {
    this.binder = binder;
  }

  @Override
  public void render(Context context, AdItemList list, ViewGroup container, LinearLayout layout, AdActionListener listener) {
    layout.setOrientation(LinearLayout.VERTICAL);
    final int hPadding = DisplayUtils.dpToPx(context, 13F);
    // Only horizontal padding is kept; top and bottom padding are replaced with 0.
    container.setPadding(hPadding, 0, hPadding, 0);
    LayoutInflater.from(context).inflate(LayoutIds.reading__taobao_item_ad_view_multi_close, container, true);

    final int size = list.size();
    final int vPadding = DisplayUtils.dpToPx(context, 9F);
    for (int i = 0; i < size; i++) {
      View subView = LayoutInflater.from(context).inflate(LayoutIds.reading__taobao_item_ad_view_sub_vertical, layout, false);
      layout.addView(subView);
      // Dividers go only between items, giving five children for three items.
      if (i < size-1) {
        View divider = new View(context);
        divider.setBackgroundColor(0xFFD8D8D8);
        // Each divider fills the width and is 1 pixel high, not 1 dp, with a 9 dp margin above and
        // below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.bottomMargin = vPadding;
        params.topMargin = vPadding;
        layout.addView(divider, params);
      }
      binder.bind(context, subView, list.getItem(i), true, listener);
    }
  }

  @Override
  public boolean canRender(AdItemList list) {
    // Uses the same size check as AdViewVariantOne; a list of any other size returns false.
    return list.size() == 3;
  }
}
