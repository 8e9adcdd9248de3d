/*
 * Runs a book search screen with a text field, a paged result list and a cancel action, and
 * reports the outcome through a SearchListener. Typing non-empty text puts the list into its
 * loading state, and the list's loadPage sends the current text to BookSearchApi with the number
 * of results already held as the offset. The search callback appends a batch to the shared results
 * list only if the text has not changed since the request, and the list adapter reads that same
 * list to count and draw rows. Picking a row or pressing cancel detaches the page and notifies the
 * listener, and the keyboard is hidden whenever the page detaches or the list is dragged or flung.
 */
package fenrivio.pdfc99c2a.p9b0a3007.pc009e4eb.p175b9c0f;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.reader.core.store.api.BookInfo;
import app.reader.main.domain.store.BookSearchApi;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources;

public class SearchPage extends BasePage {

    final EditText searchInput;
    final LoadState resultList;
    /**
     * Shared between the adapter, which reads it, and the search callback, which appends to it;
     * the adapter's clear empties it before a fresh load.
     */
    final List<BookInfo> results = new LinkedList<>();

    public SearchPage(final PageHost host, final SearchListener listener) {
        super(host);
        this.setContentView(AppResources.LayoutIds.discovery__edit_feed_search_view);

        TitleBar header = (TitleBar) findViewById(AppResources.IdRes.discovery__edit_feed_search_view__header);
        header.setHasBackButton(false);
        header.setCenterTitle(AppResources.StringRes.discovery__edit_feed_search_view__header);
        header.addRightText(getString(AppResources.StringRes.general__shared__cancel))
              .setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(final View v) {
                      // The page is detached before the listener hears about the cancel, so the
                      // listener runs with this page already gone.
                      SearchPage.this.requestDetach();
                      listener.onCancel();
                  }
              });
        this.resultList = ((LoadState) this.findViewById(AppResources.IdRes.discovery__edit_feed_search_view__list));
        this.searchInput = ((EditText) findViewById(AppResources.IdRes.discovery__edit_feed_search_view__title));
        this.searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Only non-empty text starts loading; clearing the field does not trigger a new
                // load.
                if (!TextUtils.isEmpty(s.toString())) SearchPage.this.resultList.setLoading(true);
            }
        });
        // Results come only from typing and from paging, so pull-to-refresh is turned off.
        this.resultList.setPullDownRefreshEnabled(false);
        this.resultList.setAdapter(new LoadState.ListViewAdapter() {

            @Override
            public int getCount() {
                return results.size();
            }

            public BookInfo getBook(final int index) {
                return results.get(index);
            }

            @Override
            public Object getItem(final int index) {
                return getBook(index);
            }

            @Override
            public View getView(final int index, View convertView, final ViewGroup parent) {
                // Rows are recycled, so every text field and the cover are set again on each bind
                // to avoid showing another book's data.
                if (convertView == null) {
                    convertView = LayoutInflater.from(SearchPage.this.getContext())
                                                .inflate(AppResources.LayoutIds.store__list_item_view, parent, false);
                }

                BookInfo book = getBook(index);
                BookCoverView cover = (BookCoverView) convertView.findViewById(AppResources.IdRes.store__list_item_view__cover);
                cover.setCoverUri(book.getCoverUri());

                TextView firstLine = ((TextView) convertView.findViewById(AppResources.IdRes.store__list_item_view__first_line));
                firstLine.setText(book.getTitle());

                TextView secondLine = ((TextView) convertView.findViewById(AppResources.IdRes.store__list_item_view__second_line));
                secondLine.setText(book.getNameLine());

                TextView thirdLine = ((TextView) convertView.findViewById(AppResources.IdRes.store__list_item_view__third_line));
                thirdLine.setText(book.getDescription());

                return convertView;
            }

            @Override
            protected View createEmptyView(View view, final ViewGroup parent) {
                // The empty state reuses the result row layout, hiding its content; the no-result
                // prompt appears only when a query was typed, so an empty field shows a blank row
                // instead.
                String query = SearchPage.this.searchInput.getText().toString();

                if (view == null) {
                    view = LayoutInflater.from(SearchPage.this.getContext())
                                         .inflate(AppResources.LayoutIds.store__list_item_view, parent, false);
                }

                if (!TextUtils.isEmpty(query)) {
                    view.findViewById(AppResources.IdRes.store__list_item_view__no_result_prompt).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(AppResources.IdRes.store__list_item_view__no_result_prompt).setVisibility(View.GONE);
                }
                view.findViewById(AppResources.IdRes.store__list_item_view__content).setVisibility(View.GONE);

                return view;
            }

            @Override
            protected void loadPage(int pageIndex) {
                String query = SearchPage.this.searchInput.getText().toString();
                // The current result count is passed as the offset, so a reload that starts after
                // clearItems asks for offset 0; a page of 20 books is asked for.
                search(query, SearchPage.this.results.size(), 20);
            }

            @Override
            protected void clear() {
                SearchPage.this.results.clear();
            }
        });
        this.resultList.setOnItemClickListener(new AdapterView2.ItemClickListener() {

            @Override
            public void onItemClick(AdapterView2 parent, View view, int position) {
                // The adapter's getItem returns the BookInfo at that index in results, so the cast
                // holds for every result row.
                listener.onSelect((BookInfo) SearchPage.this.resultList.getAdapter().getItem(position));
                DisplayUtils.hideKeyboard(SearchPage.this.getContext());
                SearchPage.this.requestDetach();
            }
        });
        this.resultList.setOnScrollListener(new ListView2.ScrollPositionListener() {

            @Override
            public void onViewScrolled(final ListView2 listView, final boolean isTop) {
            }

            @Override
            public void onViewScrollStateChanged(final ListView2 listView, final ListView2.ScrollState oldScrollState, final ListView2.ScrollState newScrollState) {
                // Dragging or flinging hides the keyboard so it does not cover the results being
                // scrolled; settling into any other state leaves it as is.
                if (newScrollState == ListView2.ScrollState.DRAG || newScrollState == ListView2.ScrollState.FLING) {
                    DisplayUtils.hideKeyboard(SearchPage.this.getContext());
                }
            }
        });

        // kick start
        this.resultList.load();
        // The field gets the keyboard at once so the user can start typing without tapping it.
        DisplayUtils.showKeyboard(this.searchInput);
    }

    @Override
    protected void onDetachFromStub() {
        // Hiding the keyboard here covers each way the page can leave, including the cancel and
        // select paths.
        super.onDetachFromStub();
        DisplayUtils.hideKeyboard(getContext());
    }

    private void search(final String query, final int offset, final int count) {
        // The query, offset and count are captured by the callback, so each response can be
        // checked against the text that produced it.
        BookSearchApi.getInstance().searchBooks(query, offset, count, new BookSearchApi.SearchCallback() {

            @Override
            public void onResult(final BookInfo[] result, final boolean hasMore) {
                // The text is read again when the response arrives; a query typed after the
                // request was sent makes this comparison fail.
                String currentQuery = SearchPage.this.searchInput.getText().toString();
                // Results of an outdated query are dropped
                if (TextUtils.equals(query, currentQuery)) {
                    // A batch is appended in the order the service returned it, after any earlier
                    // pages, so list indexes stay stable while paging.
                    for (int i = 0; i < result.length; i++) {
                        SearchPage.this.results.add(result[i]);
                    }
                }

                ((LoadState.ListViewAdapter) SearchPage.this.resultList.getAdapter()).loadData(hasMore);
            }

            @Override
            public void onError(final String errorMessage) {
                // Failures are passed only to the list adapter's error display; results already
                // shown are left untouched.
                SearchPage.this.resultList.getAdapter().showError();
            }
        });
    }
}
