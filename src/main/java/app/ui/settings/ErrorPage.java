/*
 * The constructor builds the whole page once. It stacks a title bar, the total line, a chart 160
 * dp tall and the read books button in one vertical column. It then reads a new ReadingTime and
 * fills in the total and the chart. Those values are set only here, so they stay as they were when
 * the page was created.
 */
package app.ui.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.reader.ui.settings.ReadingTime;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TitleBar;
import framework.page.PageHost;

/**
 * The reading-time page (the shelf header's read time, the account's deep link): the hours read in
 * all, and when in the day they were read ({@link ReadingTimeChart}); its books read row opens the
 * books read ({@link BookshelfDeleteView}).
 */
public class ErrorPage extends SwipeBackPage {
    private final TextView totalView;
    private final ReadingTimeChart chart;

    public ErrorPage(PageHost host) {
        super(host);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TitleBar titleBar = new TitleBar(getContext());
        titleBar.setLeftTitle(AppResources.StringRes.bookshelf__reading_time_view__title);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        totalView = new TextView(getContext());
        root.addView(totalView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The chart is made in code, so it gets no attributes.
        chart = new ReadingTimeChart(getContext(), null);
        root.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(160)));
        TextButton readBooks = new TextButton(getContext());
        readBooks.setText(AppResources.StringRes.personal__readed_books_view__read_books);
        readBooks.setPadding(DisplayUtils.dp(15), DisplayUtils.dp(12), DisplayUtils.dp(15), DisplayUtils.dp(12));
        readBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap pushes a new books read page through the reader feature.
                getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(new BookshelfDeleteView(getContext()), null);
            }
        });
        root.addView(readBooks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        ReadingTime readingTime = new ReadingTime();
        // Read seconds divided by 3600 give the hours shown. For example, 7200 seconds shows as 2.
        totalView.setText(getString(AppResources.StringRes.bookshelf__reading_time_view__total, readingTime.getReadSeconds() / 3600));
        // The chart gets the seconds read for each hour of the day.
        chart.setValues(readingTime.getHourlySeconds());
    }
}
