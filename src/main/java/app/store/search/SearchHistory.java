/*
 * Keeps a search screen's history and recommended words, and hands the host one of two adapters:
 * one for fetched suggestion groups, one for history and recommendation groups. load() reads
 * stored history on a worker thread and merges it on the UI thread, and reads stored
 * recommendations only when no stored history exists. recordSearch and updateHistory move entries
 * to the front and save only after that merge has finished. scheduleSearch throttles queries into
 * fetchSuggestions, which drops a response unless the host is still active and its trimmed input
 * still equals the query. currentAdapter returns the result adapter whenever any suggestion group
 * is held.
 */
package app.store.search;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.duokan.reader.ReaderEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.store.search.suggest.BaseItem;
import app.store.search.suggest.HotWordItem;
import app.store.search.suggest.ItemAdapter;
import app.view.autolog.AutoLogger;
import app.client.reader.domain.suggest.SuggestFetcher;
import app.reader.res.AppResources;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;

public class SearchHistory {

    private ResultCallback callback;
    private SearchHost searchView;
    /**
     * Cleared when loadHistory starts, so stored history is read at most once and later load()
     * calls go to loadRecommend.
     */
    private boolean historyPending = true;
    /**
     * Set on the UI thread after stored history has been merged; until then recordSearch and
     * updateHistory do not save, so a partial in-memory list is not written over stored entries
     * that have not been read yet.
     */
    private boolean historyLoaded = false;
    /**
     * Cleared on the first loadRecommend call, so stored recommendations are read at most once.
     */
    private boolean recommendPending = true;
    private final LinkedList<String> historyList = new LinkedList<>();
    private final LinkedList<String> recommendList = new LinkedList<>();
    /**
     * Each inner list is one section of suggestion items; any section present makes currentAdapter
     * return resultAdapter.
     */
    private final List<List<BaseItem>> resultGroups = new ArrayList<>();
    /**
     * Query the shown items were built for; passed to every item's getView.
     */
    private String keyword;
    private ThrottleHandler throttle = new ThrottleHandler();

    private ItemAdapter resultAdapter = new ItemAdapter() {
        @Override
        public int getCount() {
            return resultGroups.size();
        }

        @Override
        public int getItemViewType(int groupPosition) {
            // Returns the group's child count, e.g. 3 for a section of three items.
            return resultGroups.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            BaseItem item = resultGroups.get(groupPosition).get(childPosition);
            return item.getView(convertView, parent, keyword);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return resultGroups.get(groupPosition).get(childPosition);
        }

        @Override
        public CharSequence getGroupTitle(int groupPosition) {
            return null;
        }

        @Override
        public void notifyChanged() {
            searchView.notifyDataChange();
        }
    };

    /**
     * Its group lists are rebuilt by notifyChanged and hold the live historyList and
     * recommendList, not copies.
     */
    private ItemAdapter historyAdapter = new ItemAdapter() {
        private List<LinkedList<String>> groups = new ArrayList<>();
        private List<String> groupTitles = new ArrayList<>();

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public int getItemViewType(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, View convertView, ViewGroup parent) {
            HotWordItem item = createItem(groupPosition, childPosition);
            final View view = item.getView(convertView, parent, keyword);
            // Only history entries, type 2, show the close button.
            if (item.getViewType() == 2) {
                item.getCloseView().setVisibility(View.VISIBLE);
                item.getCloseView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The history group is the only one whose items have type 2, so
                        // childPosition is the index into historyList.
                        removeHistoryAt(childPosition);
                    }
                });
            } else {
                item.getCloseView().setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public CharSequence getGroupTitle(int groupPosition) {
            return groupTitles.get(groupPosition);
        }

        public HotWordItem createItem(int groupPosition, int childPosition) {
            LinkedList<String> list = groups.get(groupPosition);
            // Compares references: the history list itself gives type 2, the recommendation list
            // gives type 1.
            return new HotWordItem(list.get(childPosition), list == historyList ? 2 : 1);
        }

        @Override
        public void notifyChanged() {
            // Rebuilt from scratch so empty lists drop out; e.g. no history and four
            // recommendations gives one group with the recommend title.
            groups.clear();
            groupTitles.clear();
            if (hasHistory()) {
                groups.add(historyList);
                groupTitles.add(searchView.getString(AppResources.StringRes.store__search_view__history));
            }
            if (hasRecommend()) {
                groups.add(recommendList);
                groupTitles.add(searchView.getString(AppResources.StringRes.store__search_view__recommend));
            }
            searchView.notifyDataChange();
        }
    };

    public interface ResultCallback {
        void onAdapterChanged(ItemAdapter adapter);
    }

    public SearchHistory(SearchHost searchView, ResultCallback callback) {
        this.searchView = searchView;
        this.callback = callback;
    }

    /**
     * Replaces all recommendations, saves them and refreshes the history adapter.
     */
    public void setRecommend(List<String> items) {
        recommendList.clear();
        recommendList.addAll(items);
        saveRecommend();
        historyAdapter.notifyChanged();
    }

    /**
     * Deletions apply only when history is non-empty and there are no more deletions than entries.
     * Each item then goes to the front in turn, so items [a, b] on history [c] give [b, a, c].
     */
    public void updateHistory(List<String> items, List<String> pendingDeletions) {
        if (!historyList.isEmpty() && !pendingDeletions.isEmpty() && pendingDeletions.size() <= historyList.size()) {
            historyList.removeAll(pendingDeletions);
        }
        for (String item : items) {
            addHistory(item, false);
        }
        if (historyLoaded) {
            saveHistory();
        }
        historyAdapter.notifyChanged();
    }

    /**
     * A value already present is moved to the front instead of being added twice.
     */
    public void recordSearch(String value) {
        addHistory(value, false);
        if (historyLoaded) {
            saveHistory();
        }
        historyAdapter.notifyChanged();
    }

    /**
     * Entries come out in list order, newest first.
     */
    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        for (String item : historyList) {
            jsonArray.put(item);
        }
        return jsonArray;
    }

    public ItemAdapter currentAdapter() {
        return hasResults() ? resultAdapter : historyAdapter;
    }

    private void removeHistoryAt(int position) {
        // Unlike recordSearch, this saves without checking historyLoaded.
        if (historyList.size() > 0 && historyList.size() >= position) {
            historyList.remove(position);
            saveHistory();
            historyAdapter.notifyChanged();
        }
    }

    /**
     * An existing value is removed first so it appears once. A new value drops the last entry once
     * the list holds 2147483647. append is true only when stored entries are merged after newer
     * ones.
     */
    private void addHistory(String value, boolean append) {
        if (historyList.contains(value)) {
            historyList.remove(value);
        } else if (historyList.size() >= 2147483647) {
            historyList.removeLast();
        }
        if (append) {
            historyList.addLast(value);
        } else {
            historyList.addFirst(value);
        }
    }

    /**
     * Clearing the groups makes currentAdapter fall back to historyAdapter.
     */
    private void showResult(String query) {
        keyword = query;
        resultGroups.clear();
        callback.onAdapterChanged(currentAdapter());
    }

    final void fetchSuggestions(final String query) {
        // Null or empty queries fetch nothing.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        SuggestFetcher.getInstance().fetch(query, new SuggestFetcher.Callback() {
            @Override
            public void onSuccess(String query, JSONObject jsonObject) {
                // Stale responses, for an old query or an inactive host, change nothing and are
                // not logged.
                if (!searchView.isActive() || !TextUtils.equals(searchView.getSearchInputTrim(), query)) {
                    return;
                }
                try {
                    // Parsing happens before clearing, so on JSONException the previous groups
                    // stay; logging still runs afterwards.
                    List<List<BaseItem>> groups = BaseItem.parseSections(searchView.getContext(), jsonObject);
                    resultGroups.clear();
                    // When no sections parse, resultGroups stays empty and the history adapter is
                    // handed out.
                    if (!groups.isEmpty()) {
                        resultGroups.addAll(groups);
                    }
                    keyword = query;
                    callback.onAdapterChanged(currentAdapter());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logs the view with the query and one field of the response.
                HashMap<String, String> params = new HashMap<>();
                params.put(Strings.decode(""), query);
                params.put(Strings.decode(""), jsonObject.optString(Strings.decode("")));
                AutoLogger.getInstance().logViewWithExtras(searchView.getContentView(), params);
            }

            @Override
            public void onEmpty(String key) {
                // Only the input match is checked here; a match clears shown results.
                if (TextUtils.equals(searchView.getSearchInputTrim(), query)) {
                    showResult(query);
                }
            }
        });
    }

    private boolean hasResults() {
        return resultGroups.size() > 0;
    }

    private boolean hasHistory() {
        return historyList.size() > 0;
    }

    private boolean hasRecommend() {
        return recommendList.size() > 0;
    }

    /**
     * The disk read runs on the pool, and the list is changed only on the UI thread.
     */
    private void loadRecommend() {
        if (!recommendPending) return;

        recommendPending = false;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Object cached = ReaderEnv.get().getDb().load(Strings.decode(""));
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // If recommendations arrived meanwhile, e.g. through setRecommend, the
                        // stored ones are not applied over them.
                        if (!recommendList.isEmpty()) {
                            return;
                        }
                        // Treats the stored object as a LinkedList of strings.
                        if (null != cached && ((LinkedList<String>) cached).size() > 0) {
                            recommendList.addAll((LinkedList<String>) cached);
                        }
                        historyAdapter.notifyChanged();
                    }
                });
            }
        });
    }

    private void loadHistory() {
        historyPending = false;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Object cached = ReaderEnv.get().getDb().load(Strings.decode(""));
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != cached) {
                            if (((LinkedList<String>) cached).size() > 0) {
                                // When entries were added meanwhile, they stay in front. A stored
                                // entry that is also present moves to the stored order: [a, x]
                                // merged with stored [x, y] gives [a, x, y].
                                if (historyList.isEmpty()) {
                                    historyList.addAll((LinkedList<String>) cached);
                                } else {
                                    // Append stored entries after the ones added meanwhile, then persist
                                    for (String item : (LinkedList<String>) cached) {
                                        addHistory(item, true);
                                    }
                                    saveHistory();
                                }
                                historyAdapter.notifyChanged();
                            } else {
                                // A stored but empty history falls back to recommendations, as
                                // does a missing one.
                                loadRecommend();
                            }
                        } else {
                            loadRecommend();
                        }
                        // Set in every branch, including when nothing was stored.
                        historyLoaded = true;
                    }
                });
            }
        });
    }

    private void saveHistory() {
        // Writes the whole list under one key, replacing what was stored.
        ReaderEnv.get().getDb().save(Strings.decode(""), historyList);
    }

    private void saveRecommend() {
        ReaderEnv.get().getDb().save(Strings.decode(""), recommendList);
    }

    /**
     * The first call reads history. Later calls go to loadRecommend, which does nothing after its
     * first run.
     */
    public void load() {
        if (historyPending) {
            loadHistory();
        } else {
            loadRecommend();
        }
    }

    void scheduleSearch(final String query) {
        // ThrottleHandler runs a task at once if over a second has passed since the last run.
        // Otherwise it keeps only the latest task and runs it a second after the last run. Queries
        // at 0, 200 and 500 ms fetch the first at 0 and the third at about 1000 ms.
        throttle.schedule(new Runnable() {
            @Override
            public void run() {
                fetchSuggestions(query);
            }
        });
    }
}
