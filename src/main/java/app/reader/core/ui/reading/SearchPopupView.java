/*
 * Styles the search popup from the document viewport as it attaches: it picks a text color, a
 * background and a divider color derived from the text color, then runs the base attach. The
 * constructor makes the cancel button detach the popup and pads the search bar below the reader
 * theme's header.
 */
package app.reader.core.ui.reading;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.ui.ReaderFeature;
import app.pdf.layout.page.LayoutInfo;
import app.reader.res.AppResources;

class SearchPopupView extends SearchTextView {
    
    @Override
    protected void onAttachToStub() {
        int value;
        LayoutInfo layoutInfo = document.getViewport();
        // A nonzero viewport text color always wins; zero means none was set, so a fully
        // transparent color can't be chosen this way.
        if (layoutInfo.textColor != 0) {
            value = layoutInfo.textColor;
        } else if (!layoutInfo.optimizeForDarkBackground && !layoutInfo.optimizeForNight) {
            value = -16777216;
        } else {
            // For dark or night viewports the text is white with alpha 153 of 255, about 60
            // percent opacity.
            value = Color.argb(Math.round(153.0f), 255, 255, 255);
        }
        this.textColor = value;
        // A disposed PDF view gets a plain color background. Otherwise the viewport drawable is
        // mutated first so that changing it here leaves its shared state alone, and the viewport
        // background color is the fallback.
        getContentView().setBackgroundDrawable(getContext().queryFeature(PdfPageView.class).isDisposed() ? new ColorDrawable(-1)
                : layoutInfo.drawable != null ? layoutInfo.drawable.mutate() : new ColorDrawable(layoutInfo.backgroundColor));
        // The divider uses the text color's RGB with alpha 51 of 255, about 20 percent, so it
        // follows whichever text color was chosen.
        this.dividerColor = Color.argb(Math.round(51.0f), Color.red(this.textColor), Color.green(this.textColor), Color.blue(this.textColor));
        // Both colors are assigned before the base attach step runs.
        super.onAttachToStub();
    }
    
    public SearchPopupView(PageHost pageHost, OnResultListener onResultListener) {
        super(pageHost, onResultListener);
        findViewById(AppResources.IdRes.reading__search_text_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchPopupView.this.requestDetach();
            }
        });
        // Padding is 15dp left and right and 10dp below; the top is 10dp plus the theme's header
        // top padding.
        findViewById(AppResources.IdRes.reading__search_text_view__bar).setPadding(DisplayUtils.dpToPx(getContext(), 15.0f), DisplayUtils.dpToPx(getContext(), 10.0f) + getContext().queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop(), DisplayUtils.dpToPx(getContext(), 15.0f), DisplayUtils.dpToPx(getContext(), 10.0f));
    }
}
