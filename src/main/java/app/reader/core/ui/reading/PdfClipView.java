package app.reader.core.ui.reading;

import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The PDF menu's clipping panel: it cuts the margins off the pages, by the same part of each page's
 * width and height, or clears the clipping.
 */
class PdfClipView extends BasePage {
    /** The part of a page's side that one step cuts off. */
    static final float STEP = 0.05f;

    /** Hears the clipping change. */
    interface ClipListener {
        void onClear();

        void onClipChanged(RectF[] rects);
    }

    PdfClipView(PageHost host, final PdfPageView reader, final ClipListener listener) {
        super(host);
        LinearLayout buttons = new LinearLayout(host);
        Button more = new Button(host);
        more.setText(AppResources.StringRes.reading__pdf_clip__more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the left side of the first region is read as the current clip; no regions
                // means no clip yet.
                RectF[] regions = reader.getViewSettings().getRegions();
                RectF head = regions != null && regions.length > 0 && regions[0] != null ? regions[0] : new RectF();
                // Each press adds STEP to all four sides, capped at 0.25. For example, 0.10
                // becomes 0.15, and 0.25 stays 0.25.
                float side = Math.min(0.25f, head.left + STEP);
                listener.onClipChanged(new RectF[]{new RectF(side, side, side, side)});
            }
        });
        Button clear = new Button(host);
        clear.setText(AppResources.StringRes.reading__pdf_clip__clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClear();
            }
        });
        buttons.addView(more);
        buttons.addView(clear);
        setContentView(buttons);
    }
}
