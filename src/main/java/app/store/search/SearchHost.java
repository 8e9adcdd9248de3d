package app.store.search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.book.AppConfig;
import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import app.store.search.suggest.BaseItem;
import app.store.search.suggest.ItemAdapter;
import framework.page.PageHost;

/**
 * The store's search page: an input box over a list. While the box is empty the list shows the
 * past searches and the popular words; typing asks for suggestions (a burst of typing asks for
 * its last words). A tap on an item or the keyboard's search key searches: the words go into the
 * history and the store's results page for them is pushed.
 */
public class SearchHost extends SwipeBackPage implements SearchHistory.ResultCallback {
    private final EditText input;
    private final LinearLayout list;
    private final SearchHistory history;
    private ItemAdapter adapter;

    public SearchHost(PageHost host, String hint) {
        super(host);
        setContentView(AppResources.LayoutIds.store__search_view);
        input = (EditText) findViewById(AppResources.IdRes.store__search_view__input);
        list = (LinearLayout) findViewById(AppResources.IdRes.store__search_view__list);
        input.setHint(hint);
        // The history is given this page both as its host and as the callback that hears adapter
        // swaps.
        history = new SearchHistory(this, this);
        adapter = history.currentAdapter();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit hands the trimmed text to the history, which decides when suggestions
                // are asked for.
                history.scheduleSearch(getSearchInputTrim());
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions fall through to the default handling by returning false.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                search(getSearchInputTrim());
                return true;
            }
        });
        // The history is loaded first so that the first drawing shows the past searches.
        // onAdapterChanged may redraw with another adapter.
        history.load();
        notifyDataChange();
    }

    public String getSearchInputTrim() {
        return input.getText().toString().trim();
    }

    /** Searches for the words as if they had been typed. */
    public void setHitWord(String words) {
        input.setText(words);
        // This puts the cursor after the inserted words.
        input.setSelection(input.length());
        search(words);
    }

    private void search(String words) {
        // Empty words search nothing and leave the history as it is.
        if (words.isEmpty()) {
            return;
        }
        // The words are recorded before the results page is pushed, so the history has them when
        // the user comes back.
        history.recordSearch(words);
        WebPage results = new WebPage(getContext());
        results.loadUrl(AppConfig.getInstance().getSearchUrl(words));
        getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(results, null);
    }

    @Override
    public void onAdapterChanged(ItemAdapter adapter) {
        // The history swaps adapters between past searches and suggestions, and the list is
        // rebuilt from the new one.
        this.adapter = adapter;
        notifyDataChange();
    }

    /** Shows the adapter's groups again: each group's title, then its items. */
    public void notifyDataChange() {
        // The list is rebuilt from scratch each time. Every old view is dropped, and no view is
        // reused (the convertView is null).
        list.removeAllViews();
        for (int group = 0; group < adapter.getCount(); group++) {
            CharSequence title = adapter.getGroupTitle(group);
            // A group with a null title shows its items without a heading.
            if (title != null) {
                TextView titleView = new TextView(getContext());
                titleView.setText(title);
                list.addView(titleView);
            }
            // The adapter gives a group's size as its view type.
            for (int child = 0; child < adapter.getItemViewType(group); child++) {
                final Object item = adapter.getChild(group, child);
                View view = adapter.getChildView(group, child, null, list);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A BaseItem handles its own tap; any other item is searched as its text.
                        if (item instanceof BaseItem) {
                            ((BaseItem) item).onClick(SearchHost.this);
                        } else {
                            setHitWord(String.valueOf(item));
                        }
                    }
                });
                list.addView(view);
            }
        }
    }
}
