/*
 * Shows a bitmap page item's layer title and subtitle as a borderless annotation. The constructor
 * stacks two white labels vertically and hands them to the base class as its content.
 * createPageView supplies an AutoPageTurnView over the origin bounds.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.pdf.layout.page.BitmapPageItem;
import app.pdf.layout.page.PageItem;
import app.reader.ui.widget.TextButton;
import app.reader.res.AppResources;

public class DetailPopupView extends AnnotationData {

    public DetailPopupView(Context context, Page page, Rect rect, BitmapPageItem pageItem) {
        super(context, page, rect, pageItem);
        setDrawBorder(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the popup view are routed to the base class's content-click handling.
                onContentClicked();
            }
        });

        final TextButton titleView = new TextButton(context);
        titleView.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        titleView.setText(pageItem.getLayer().getMainTitle());
        titleView.setTextColor(Color.WHITE);
        // getDimension already returns pixels for the device, so COMPLEX_UNIT_PX keeps the size
        // from being scaled a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(AppResources.DimenIds.general_font__shared__b));

        final TextButton subTitleView = new TextButton(context);
        subTitleView.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
        subTitleView.setText(pageItem.getLayer().getSubTitle());
        subTitleView.setTextColor(Color.WHITE);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(AppResources.DimenIds.general_font__shared__c));

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The LinearLayout converts these params to its own type, keeping full width and wrapped
        // height so the fill gravity spans the popup.
        content.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        content.addView(subTitleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContent(content, null);
    }

    @Override
    public BasePageView createPageView(PageItem pageItem) {
        // The item is cast to BitmapPageItem, so any other PageItem type throws
        // ClassCastException.
        return new AutoPageTurnView(getContext(), (BitmapPageItem) pageItem, getOriginBounds());
    }
}
