/*
 * Shows a paged change log for one book, fetched ten entries at a time from PageContent into the
 * shared entries list. The anonymous LoadState subclass builds the title bar, a grey hairline
 * paint and an adapter that reads every row from entries. The adapter's load-more request calls
 * loadEntries with the current entry count as the offset, and the success callback appends the new
 * items and tells the adapter whether more exist. Activating the page starts a fetch from offset
 * 0, and dispatchDraw paints a vertical timeline behind the rows whenever the adapter reports any
 * item.
 */
package app.store.payment;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import app.client.reader.stats.Analytics;
import com.zalratec.app.books.api.PageContent;
import com.app.reader.api.book.PageAnnotation;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.GiftMessageView;
import app.reader.ui.widget.ListViewAdapter;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TitleBar;
import com.app.res.R;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;

public class ChangeLogController extends BasePage {
    private final String bookId;
    private final LoadState listView;
    /**
     * Shared by the adapter and the fetch callback; entries stay in the order they were fetched
     * and are removed only through onClearItems.
     */
    private final LinkedList<PageAnnotation> entries = new LinkedList<>();

    public ChangeLogController(PageHost context, String bookId) {
        super(context);
        this.bookId = bookId;
        listView = new LoadState(getContext()) {
            private final TitleBar titleBar;
            private final Paint paint;
            private final int lineX;

            {
                setBackgroundResource(R.color.store__shared__bg);
                ReaderFeature feature = FeatureHost.from(getContext()).queryFeature(ReaderFeature.class);
                // Bottom padding comes from the reader theme when a ReaderFeature is available,
                // otherwise it is zero.
                setContentPadding(0, 0, 0, feature == null ? 0 : feature.getTheme().getPagePaddingBottom());
                paint = new Paint();
                // A stroke width of zero makes Android draw a one-pixel hairline whatever the
                // canvas scale.
                paint.setStrokeWidth(0f);
                paint.setColor(Color.rgb(0xcf, 0xcf, 0xcf));
                setPullDownRefreshEnabled(false);
                titleBar = new TitleBar(getContext());
                titleBar.setHasBackButton(true);
                titleBar.setLeftTitle(ChangeLogController.this.getString(R.string.store__change_log_view__title));
                setTitleView(titleBar);
                // Every adapter method reads from entries, so item count, item lookup and row
                // binding always agree with what has been fetched.
                setAdapter(new app.reader.ui.widget.ListViewAdapter() {
                    @Override
                    protected void onClearItems() {
                        entries.clear();
                    }

                    @Override
                    public int getItemCount() {
                        return entries.size();
                    }

                    @Override
                    public View getItemView(int position, View view, ViewGroup parent) {
                        if (view == null) {
                            view = LayoutInflater.from(getContext()).inflate(R.layout.store__change_log_item_view, parent, false);
                        }
                        PageAnnotation entry = (PageAnnotation) getItem(position);
                        ImageView timeLine = (ImageView) view.findViewById(R.id.store__change_log_item_view__time_line);
                        // Only the first row uses icon1; every later row uses icon2.
                        if (position == 0) {
                            timeLine.setImageDrawable(getResources().getDrawable(R.drawable.store__change_log_view__icon1));
                        } else {
                            timeLine.setImageDrawable(getResources().getDrawable(R.drawable.store__change_log_view__icon2));
                        }
                        ((TextView) view.findViewById(R.id.store__change_log_item_view__time)).setText(entry.time.split(Strings.decode(""))[0]);
                        ((GiftMessageView) view.findViewById(R.id.store__change_log_item_view__detail)).setText(entry.detail);
                        return view;
                    }

                    @Override
                    public View getEmptyView(View view, ViewGroup parent) {
                        // Returning null means the adapter supplies no empty-state view of its
                        // own.
                        return null;
                    }

                    @Override
                    public Object getItem(int position) {
                        return entries.get(position);
                    }

                    @Override
                    protected void onLoadMoreItems(int loadId) {
                        // The offset is the number of entries already held, so with 10 entries
                        // loaded the next fetch starts at 10 and continues after the last row.
                        loadEntries(entries.size());
                    }
                });
                // The line sits at the icon's horizontal centre: for example 15dp at 2x density is
                // 30px, and an icon 24px wide adds 12, giving 30 + 12 - 1 = 41.
                lineX = DisplayUtils.dpToPx(getContext(), 15f) + getResources().getDrawable(R.drawable.store__change_log_view__icon1).getIntrinsicWidth() / 2 - 1;
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Vertical time line through the centre of the entry icons.
                if (getAdapter().getItemCount() > 0) {
                    // The line starts below the title bar and runs to the bottom edge; it is drawn
                    // before the children so the rows paint over it.
                    canvas.drawLine(lineX, titleBar.getHeight(), lineX + 1, getHeight(), paint);
                }
                super.dispatchDraw(canvas);
            }
        };
        setContentView(listView);
        // Logs an analytics event each time the page is constructed.
        Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
    }

    private void loadEntries(int start) {
        // Requests up to 10 entries starting at the given offset; the result arrives in one of the
        // two callback methods.
        PageContent.getInstance().fetch(bookId, start, 10, new PageContent.Callback() {
            @Override
            public void onError(String errorMsg) {
                // On failure the adapter switches to its error state and entries is left
                // unchanged.
                listView.getAdapter().showError();
            }

            @Override
            public void onSuccess(PageAnnotation[] items, int total, boolean hasMore) {
                for (PageAnnotation item : items) {
                    // Items are appended in the order the server returned them.
                    entries.add(item);
                }
                // The hasMore flag controls whether the adapter will later call onLoadMoreItems.
                listView.getAdapter().setHasMore(hasMore);
            }
        });
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            // Each activation fetches from offset 0.
            loadEntries(0);
        }
    }
}
