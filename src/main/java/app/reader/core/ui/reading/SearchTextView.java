/*
 * Search page for a PDF document: every change to the input cancels the running search and asks
 * the document for the first batch of five matches for the trimmed query. Batches come back
 * through the PageStateListener callback onStartWith and are appended to results. The list adapter
 * then asks for further batches through loadMore until a short batch arrives. The fields results,
 * currentSearch, loading and hasMore are shared by the search methods, refreshResults and the
 * adapter. A tap on a row hides the keyboard and reports the row index to the listener, which can
 * fetch the match with getResult.
 */
package app.reader.core.ui.reading;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.duokan.kernel.DkUtils;

import java.util.ArrayList;
import java.util.Collections;

import framework.page.BasePage;
import framework.page.PageHost;
import app.core.base.runtime.IdleHandler;
import app.core.base.runtime.IdleQueue;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.core.base.ui.OnItemClickListener;
import app.core.ui.scroll.ResizeLayout;
import app.core.base.ui.layout.ContentLayoutParams;
import app.reader.core.util.Strings;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.TextSelection;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.ListViewAdapter;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.RowDivider;
import app.reader.ui.widget.TextButton;
import app.reader.res.AppResources;

/**
 * textColor and dividerColor start at -1 (opaque white as an Android color int) and are read when
 * rows, the outline, the divider and the empty view are drawn; the divider takes the value current
 * at onAttachToStub.
 */
abstract class SearchTextView extends BasePage implements PageStateListener {
    /**
     * Matches gathered across every batch of the current query; emptied whenever a new query
     * starts.
     */
    private final ArrayList<TextSelection> results = new ArrayList<>();
    /**
     * Handle of the batch most recently requested, or null when the query is empty; its identity
     * decides which callbacks are accepted.
     */
    private PdfElement currentSearch = null;
    private boolean hasMore = false;
    /**
     * True from the moment a batch is requested until its callback arrives, so loadMore never
     * issues two batches at once.
     */
    private boolean loading = false;
    protected final OnResultListener listener;
    protected final EditText input;
    protected int textColor = -1;
    protected int dividerColor = -1;
    /**
     * Field initializers run before the constructor body, so the context must already provide the
     * PdfPageView feature when this page is built.
     */
    protected final PageRange document = (PageRange) getContext().queryFeature(PdfPageView.class).getDocument();
    protected final LoadState resultList;
    protected final ResizeLayout resultBox;

    public SearchTextView(PageHost pageHost, OnResultListener onResultListener) {
        super(pageHost, AppResources.LayoutIds.reading__search_text_view);
        this.listener = onResultListener;
        // Registering here is what routes finished batches to onStartWith.
        this.document.addListener(this);
        this.input = (EditText) findViewById(AppResources.IdRes.reading__search_text_view__input);
        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Every keystroke restarts the search, installs a fresh adapter and scrolls back
                // to the top, so no rows from the old query remain.
                SearchTextView.this.startSearch(sequence.toString());
                SearchTextView.this.resultList.setAdapter(new ResultAdapter());
                SearchTextView.this.resultList.scrollToTop();
                SearchTextView.this.refreshResults();
            }
        });
        this.resultBox = (ResizeLayout) findViewById(AppResources.IdRes.reading__search_text_view__result_box);
        this.resultList = (LoadState) findViewById(AppResources.IdRes.reading__search_text_view__result_list);
        this.resultList.setPullDownRefreshEnabled(false);
        this.resultList.setBackgroundColor(0);
        this.resultList.setAdapter(new ResultAdapter());
        // Rounded outline around the result list
        this.resultList.setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                // Both pooled objects are returned at the end of draw; keeping them would drain
                // the shared pools.
                RectF rect = (RectF) DisplayUtils.rectFPool.acquire();
                Paint paint = (Paint) DisplayUtils.paintPool.acquire();
                rect.set(getBounds());
                // Trimming one pixel off right and bottom, then insetting by half a pixel, centres
                // the 1px stroke on pixel centres: bounds 0 to 100 become 0.5 to 98.5.
                rect.right -= 1.0F;
                rect.bottom -= 1.0F;
                rect.inset(0.5F, 0.5F);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1.0F);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(SearchTextView.this.dividerColor);
                canvas.drawRoundRect(rect,
                        DisplayUtils.dp(SearchTextView.this.getContext(), 5.0F),
                        DisplayUtils.dp(SearchTextView.this.getContext(), 5.0F),
                        paint);
                DisplayUtils.rectFPool.release(rect);
                DisplayUtils.paintPool.release(paint);
            }

            @Override
            public int getOpacity() {
                return 0;
            }

            @Override
            public boolean getPadding(Rect padding) {
                // Reporting 2px padding on every side keeps list content inside the rounded
                // outline.
                padding.set(2, 2, 2, 2);
                return true;
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter filter) {}
        });
        this.resultList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView2 adapterView, View view, int index) {
                TimeFormatter.hideKeyboard(SearchTextView.this.getContext(), SearchTextView.this.input);
                SearchTextView.this.listener.onResultClick(index);
            }
        });
        this.resultList.setOnScrollListener(new ListView2.ScrollPositionListener() {
            @Override
            public void onViewScrollStateChanged(ListView2 view, ListView2.ScrollState oldState, ListView2.ScrollState newState) {
                // Starting to drag the list hides the keyboard so more results become visible.
                if (newState == ListView2.ScrollState.DRAG) {
                    TimeFormatter.hideKeyboard(SearchTextView.this.getContext(), SearchTextView.this.input);
                }
            }

            @Override
            public void onViewScrolled(ListView2 view, boolean changed) {}
        });
        // Width is fixed at 320dp; -2 is WRAP_CONTENT, so height follows the content.
        getContentView().setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dp(getContext(), 320.0F), -2));
    }

    // Cancels the running search and starts a new one for the trimmed query
    private final void startSearch(String str) {
        // A query made only of spaces trims to empty, so no search starts and currentSearch stays
        // null, which hides the result box.
        String trim = str.trim();
        PdfElement search = this.currentSearch;
        if (search != null) {
            // Besides the flag, a late callback for the old handle is ignored because it no longer
            // matches currentSearch.
            search.cancelled = true;
            this.currentSearch = null;
        }
        this.results.clear();
        this.loading = false;
        this.hasMore = false;
        if (!TextUtils.isEmpty(trim)) {
            // The null start asks for the first batch; 5 is the batch size that onStartWith and
            // loadMore also use.
            this.currentSearch = this.document.findEntry(null, trim, 5);
            this.loading = true;
            this.hasMore = true;
        }
    }

    public TextSelection getResult(int i) {
        // Out-of-range indexes return null instead of throwing.
        if (i < 0 || i >= this.results.size()) {
            return null;
        }
        return this.results.get(i);
    }

    public void hideKeyboard() {
        // Hiding is deferred until the main thread's idle queue runs, not done at once.
        IdleQueue.addIdleHandler(new IdleHandler() {
            @Override
            public boolean idleRun() {
                TimeFormatter.hideKeyboard(SearchTextView.this.getContext(), SearchTextView.this.input);
                return false;
            }
        });
    }

    public void setQuery(String str) {
        this.input.getText().clear();
        // Clearing fires onTextChanged with empty text, which cancels the current search;
        // appending fires it again and starts the search for str.
        this.input.getText().append(str);
    }

    @Override
    public void onStart(DocumentModel documentModel) {
    }

    @Override
    public void onStartWith(DocumentModel documentModel, PdfElement pdfElement) {
        PdfElement search = this.currentSearch;
        // Callbacks for superseded or cancelled handles end here without touching the results.
        if (search != pdfElement) {
            return;
        }
        this.loading = false;
        Collections.addAll(this.results, search.pages);
        // Results come in batches of 5; a full batch means more may follow
        this.hasMore = this.currentSearch.pages.length >= 5;
        refreshResults();
    }

    @Override
    public void onStop(DocumentModel documentModel) {
    }

    /**
     * Returns true while a batch is in flight or has just been requested, and false once the query
     * is exhausted.
     */
    public boolean loadMore() {
        if (this.loading) {
            return true;
        }
        if (!this.hasMore) {
            return false;
        }
        // hasMore is only set true together with a non-null currentSearch, so a handle exists
        // here.
        assert this.currentSearch != null;
        // The returned handle replaces the old one, so onStartWith accepts only this new batch.
        this.currentSearch = document.shiftEntry(this.currentSearch, 5);
        this.loading = true;
        return true;
    }

    protected void refreshResults() {
        // While a batch is pending only the rows are redrawn; once idle, the adapter learns
        // whether more batches remain.
        if (this.loading) {
            this.resultList.getAdapter().notifyDataChanged();
        } else {
            this.resultList.getAdapter().setHasMore(this.hasMore);
        }
        if (this.currentSearch == null) {
            // 8 is GONE and 0 is VISIBLE; the box depends on whether a query is active, not on the
            // result count, so an active query with no matches still shows the empty view.
            this.resultBox.setVisibility(8);
        } else {
            this.resultBox.setVisibility(0);
        }
        // Horizontal padding is reread from the current theme on each refresh so the box lines up
        // with the page margins.
        this.resultBox.setPadding(getContext().queryFeature(PdfPageView.class).getTheme().getPagePaddingLeft(), 0, getContext().queryFeature(PdfPageView.class).getTheme().getPagePaddingRight(), 0);
        this.resultList.requestLayout();
    }

    @Override
    public void onPause(DocumentModel documentModel) {
    }

    @Override
    public void onResume(DocumentModel documentModel) {
    }

    @Override
    public void onError(DocumentModel documentModel) {
    }

    @Override
    public void onFinish(DocumentModel documentModel) {
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        this.resultList.setRowDivider(new RowDivider(this.dividerColor));
        refreshResults();
    }

    private class ResultAdapter extends ListViewAdapter {
        @Override
        public View getEmptyView(View view, ViewGroup group) {
            // With no active query there is no empty view; otherwise the no-result message is
            // shown.
            if (SearchTextView.this.currentSearch == null) {
                return null;
            }
            TextButton emptyView = new TextButton(SearchTextView.this.getContext());
            emptyView.setText(SearchTextView.this.getString(AppResources.StringRes.reading__search_text_view__nosearch_result));
            emptyView.setTextColor(SearchTextView.this.textColor);
            // 17 is Gravity.CENTER.
            emptyView.setGravity(17);
            // Unit 0 is COMPLEX_UNIT_PX, matching getDimension, which returns pixels.
            emptyView.setTextSize(0,
                    SearchTextView.this.getResources().getDimension(AppResources.DimenIds.general_font__shared__b));
            emptyView.setLayoutParams(new ContentLayoutParams(-2, -2));
            return emptyView;
        }

        @Override
        protected void onClearItems() {}

        @Override
        public int getItemCount() {
            return SearchTextView.this.results.size();
        }

        @Override
        public View getItemView(int index, View view, ViewGroup group) {
            if (view == null) {
                view = LayoutInflater.from(SearchTextView.this.getContext())
                        .inflate(AppResources.LayoutIds.reading__search_result_item_view, group, false);
            }
            TextView snippetView = (TextView) view.findViewById(AppResources.IdRes.reading__search_result_item__snippet);
            TextSelection record = SearchTextView.this.results.get(index);
            String text = record.label;
            // Requires 0 <= start <= end <= label length, or substring throws.
            String match = text.substring(record.start, record.end);
            // Surround the matched part with markup so it stands out
            String html = text.substring(0, record.start)
                    + Strings.decode("") + match
                    + Strings.restore("") + text.substring(record.end);
            // Conversion to traditional characters runs on the whole snippet after the markup is
            // added.
            snippetView.setText(Html.fromHtml(SearchTextView.this.getContext().queryFeature(PdfPageView.class).isTraditionalChinese()
                    ? DkUtils.chs2chtText(html) : html));
            snippetView.setTextColor(SearchTextView.this.textColor);
            return view;
        }

        @Override
        public Object getItem(int index) {
            return SearchTextView.this.results.get(index);
        }

        @Override
        protected void onLoadMoreItems(int count) {
            SearchTextView.this.loadMore();
            // If no batch was started, the adapter is told the final hasMore at once; otherwise
            // refreshResults does so after the batch arrives.
            if (!SearchTextView.this.loading) {
                setHasMore(SearchTextView.this.hasMore);
            }
        }
    }
}
