/*
 * Builds a panel of two buttons that switch a PDF reader between one page at a time and pages
 * scrolled vertically. Each button runs an action that first sets the scroll mode in the reader's
 * view settings and then sets the reader's vertical scroll flag, so the two stay in step. The
 * reader is looked up from the host once, when the panel is built.
 */
package app.reader.core.ui.reading;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The PDF menu's view type panel: one page at a time, or the pages scrolled one under another.
 */
class PdfViewTypeView extends BasePage {
    PdfViewTypeView(PageHost host) {
        super(host);
        // Looked up once here; both actions capture this same reader and use it only when a button
        // is clicked.
        final PdfPageView reader = host.queryFeature(PdfPageView.class);
        LinearLayout options = new LinearLayout(host);
        options.addView(option(AppResources.StringRes.reading__pdf_view_type__single_page, new Runnable() {
            @Override
            public void run() {
                // Single page: no scroll animation, and vertical scrolling is turned off to match.
                reader.getViewSettings().setScrollMode(AnimationType.NONE);
                reader.setVerticalScroll(false);
            }
        }));
        options.addView(option(AppResources.StringRes.reading__pdf_view_type__scroll, new Runnable() {
            @Override
            public void run() {
                reader.getViewSettings().setScrollMode(AnimationType.VSCROLL);
                reader.setVerticalScroll(true);
            }
        }));
        setContentView(options);
    }

    /**
     * Makes a button labelled with the string resource that runs the action on each click.
     */
    private View option(int text, final Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        return button;
    }
}
