/*
 * Renders an AdItemList into the supplied containers; canRender tells whether this renderer
 * accepts a given list.
 */
package ad.landing;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public interface AdRenderer {
    void render(Context context,
                AdItemList list,
                ViewGroup adContainer,
                LinearLayout container,
                AdActionListener listener);

    boolean canRender(AdItemList list);
}
