/*
 * Styles a not-purchased chapter view so its padding and text match the reader's page layout.
 * bindNotPurchasedView takes the page descriptor and layout info from the document, pads the view
 * vertically, colors the divider if it exists, and styles the title and tip text views through the
 * two helpers.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.PageDescriptor;
import app.reader.ui.widget.JustifiedTextView;
import app.reader.res.AppResources;

public class ChapterNotPurchasedBinder {

    /**
     * Used for the tip: keeps its existing text but adds a first-line indent of 2.0 and the
     * descriptor's y as line gap.
     */
    private void applyPaddingAndColor(JustifiedTextView textView, PageDescriptor pageDescriptor,
            LayoutInfo layoutInfo, int textColor) {
        textView.setPadding(pageDescriptor.getBounds().left, 0, pageDescriptor.getBounds().right, 0);
        textView.setChsToChtChars(layoutInfo.convertToTraditional);
        textView.setFirstLineIndent(2.0);
        textView.setLineGap(pageDescriptor.y);
        textView.setTextColor(textColor);
    }

    /**
     * Used for the chapter name: same side padding and conversion flag, sets the text, with no
     * indent or line gap.
     */
    private void applyTextStyle(JustifiedTextView textView, PageDescriptor pageDescriptor,
            LayoutInfo layoutInfo, String text, int textColor) {
        textView.setPadding(pageDescriptor.getBounds().left, 0, pageDescriptor.getBounds().right, 0);
        textView.setChsToChtChars(layoutInfo.convertToTraditional);
        textView.setText(text);
        textView.setTextColor(textColor);
    }

    public void bindNotPurchasedView(Context context, PdfPageView findView, View view,
            String chapterTitle, int chapterNameColor, int textColor, int dividerColor) {
        PageDescriptor pageDescriptor = findView.getDocument().getLayoutInfo();
        LayoutInfo layoutInfo = findView.getDocument().getViewport();
        // Top and bottom padding are the page bounds plus 10dp each, so the text sits inside the
        // page margins.
        view.setPadding(0, pageDescriptor.getBounds().top + DisplayUtils.dpToPx(context, 10.0f),
                0, pageDescriptor.getBounds().bottom + DisplayUtils.dpToPx(context, 10.0f));
        View
                divider =
                view.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__divider);
        if (divider != null) {
            divider.setBackgroundColor(dividerColor);
        }

        applyTextStyle(((JustifiedTextView) view
                .findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__name)),
                pageDescriptor, layoutInfo, chapterTitle, chapterNameColor);
        applyPaddingAndColor(((JustifiedTextView) view
                .findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__tip)),
                pageDescriptor, layoutInfo, textColor);
    }
}
