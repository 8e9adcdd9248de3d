/*
 * Builds a single horizontal row with one swatch per entry of COLORS. Tapping a swatch stores that
 * colour as the animator's custom theme colour, then switches the reader to the custom theme.
 */
package app.reader.core.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.ui.scroll.DisplayUtils;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * Edits the custom theme: its page colour, picked from a row of colours; the reader shows it at once.
 */
public class CustomThemeEditor extends BasePage {
    static final int[] COLORS = {0xFFFFFFFF, 0xFFF5F0E1, 0xFFE3EDCD, 0xFFDCE2F1, 0xFFFAE0E3, 0xFF2E2E2E};

    public CustomThemeEditor(PageHost host) {
        super(host);
        // The reader is looked up once, here, and every swatch's listener shares it.
        final PdfPageView reader = host.queryFeature(PdfPageView.class);
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The loop variable is final so that each listener keeps its own swatch's colour.
        for (final int color : COLORS) {
            ThemeSwatchView swatch = new ThemeSwatchView(host, new android.graphics.drawable.ColorDrawable(color));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reader.getAnimator().setCustomThemeColor(color);
                    reader.setTheme(ReadingTheme.CUSTOM);
                }
            });
            // Width 0 with weight 1 gives each swatch an equal share of the row's width, and its
            // height is 36 dp converted to pixels.
            row.addView(swatch, new LinearLayout.LayoutParams(0, DisplayUtils.dp(host, 36), 1f));
        }
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(row);
    }
}
