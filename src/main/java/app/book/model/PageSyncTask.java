/*
 * Client for a page sync service built on BaseApi. Four methods build JSON keyed by decimal page
 * index, post it under the base URL from AppConfig, and read back a status code and reason. Three
 * of them also return, on status 0, a map from page index to a result object. The private builders
 * turn page groups or page infos into per-page JSON arrays and leave out pages with nothing to
 * send. resolvePageStates calls pushPageRequests in rounds and keeps per-page counters between
 * calls, so each later request continues after the items already received.
 */
package app.book.model;

import android.annotation.SuppressLint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.AppConfig;
import app.api.book.BaseApi;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.reader.core.util.Strings;

/**
 * Lint would suggest SparseArray for the Integer-keyed HashMaps below; this turns that suggestion
 * off.
 */
@SuppressLint("UseSparseArrays")
public class PageSyncTask extends BaseApi {

    private final AccountSnapshot session;

    /**
     * Input to syncLayers; only entries of level 1 and level 2 are sent.
     */
    public static class PageGroup {
        public int pageIndex;
        public List<TocEntry> entries;
    }

    /**
     * Input to syncPages: version always goes into the first section, and items are split by
     * category into two optional sections.
     */
    public static class PageInfo {
        public int pageIndex;
        public List<SyncItem> items;
        public long version;
    }

    /**
     * Result per page from pushPageRefs, holding the entries parsed from the array the server
     * returned for that page.
     */
    public static class PageBundle {
        public int pageIndex;
        public List<TocEntry> entries;
    }

    /**
     * Result per page from pushPageRequests and from resolvePageStates. In resolvePageStates,
     * finished being true means the page is requested again in the next round, and cursor keeps
     * the value from the first reply, -1 until then.
     */
    public static class PageState {
        public int pageIndex;
        public List<SyncItem> items;
        public boolean finished;
        public long cursor;
    }

    /**
     * Input to resolvePageStates; code is sent as updatedAt in every request for that page.
     */
    public static class PageResult {
        public int states; // page index
        public long code;
    }

    /**
     * Result per page from syncPages; an offset the reply omits reads as 0.
     */
    public static class PageStats {
        public int pageIndex;
        public long startOffset;
        public long endOffset;
    }

    /**
     * Request parameters per page for pushPageRequests; resolvePageStates starts state at 0 and
     * zoom at 100, then raises state after each round.
     */
    public static class PageStatus {
        public int pageIndex;
        public int state; // items fetched so far
        public int zoom;
        public long updatedAt;
    }

    public PageSyncTask(SessionTask task, AccountSnapshot session) {
        super(task, session);
        this.session = session;
    }

    /**
     * Prefix for all four posting methods, each of which appends its own path.
     */
    protected String getBaseUrl() {
        return AppConfig.instance().baseUrl();
    }

    /**
     * Keeps only level-1 entries, each as an object with the title and the offset as a decimal
     * string; a page with none gets no key. If two groups share a page index, the later one
     * replaces the earlier in tmpRoot. Example: page 4 with entries of levels 1, 2 and 1 yields
     * key "4" holding a two-element array.
     */
    private JSONObject buildTextJson(Collection<PageGroup> pages) throws Exception {
        JSONObject root = new JSONObject();
        HashMap<Integer, JSONArray> tmpRoot = new HashMap<>();

        for (PageGroup page : pages) {
            JSONArray tmpPage = new JSONArray();
            for (TocEntry entry : page.entries) {
                JSONObject tmpEntry = null;
                if (entry.level == 1) {
                    tmpEntry = new JSONObject();
                    tmpEntry.put(Strings.text(""), entry.title);
                    tmpEntry.put(Strings.text(""), String.valueOf(entry.offset));
                }

                if (tmpEntry != null) {
                    tmpPage.put(tmpEntry);
                }
            }

            if (tmpPage.length() > 0) {
                tmpRoot.put(page.pageIndex, tmpPage);
            }
        }

        for (int pageIndex : tmpRoot.keySet()) {
            root.put(String.valueOf(pageIndex), tmpRoot.get(pageIndex));
        }

        return root;
    }

    /**
     * Shared builder for the category sections: the serializer decides per item what to send and
     * returns null to drop it. Pages whose items are all dropped are left out, so the result can
     * be an empty object, which syncPages checks before adding it.
     */
    private JSONObject buildPageJson(Collection<PageInfo> pages, ItemSerializer serializer) throws Exception {
        JSONObject root = new JSONObject();
        HashMap<Integer, JSONArray> tmpRoot = new HashMap<>();

        for (PageInfo page : pages) {
            JSONArray tmpPage = new JSONArray();
            for (SyncItem item : page.items) {
                JSONObject tmpEntry = serializer.buildJson(item);
                if (tmpEntry != null) {
                    tmpPage.put(tmpEntry);
                }
            }

            if (tmpPage.length() > 0) {
                tmpRoot.put(page.pageIndex, tmpPage);
            }
        }

        for (int pageIndex : tmpRoot.keySet()) {
            root.put(String.valueOf(pageIndex), tmpRoot.get(pageIndex));
        }

        return root;
    }

    /**
     * Counterpart to buildTextJson for level-2 entries: each page maps to a plain array of titles,
     * without offsets.
     */
    private JSONObject buildIdArrayJson(Collection<PageGroup> pages) throws Exception {
        JSONObject root = new JSONObject();
        HashMap<Integer, JSONArray> tmpRoot = new HashMap<>();

        for (PageGroup page : pages) {
            JSONArray tmpPage = new JSONArray();
            for (TocEntry entry : page.entries) {
                if (entry.level == 2) {
                    tmpPage.put(entry.title);
                }
            }

            if (tmpPage.length() > 0) {
                tmpRoot.put(page.pageIndex, tmpPage);
            }
        }

        for (int pageIndex : tmpRoot.keySet()) {
            root.put(String.valueOf(pageIndex), tmpRoot.get(pageIndex));
        }

        return root;
    }

    /**
     * Items of category 1 or 2 become objects with title, size and note; category 3 goes to
     * buildTypeThreeJson, so an item of any other category, 0 for example, lands in neither
     * section.
     */
    private JSONObject buildTypeOneTwoJson(Collection<PageInfo> pages) throws Exception {
        return buildPageJson(pages, new ItemSerializer() {
            @Override
            public JSONObject buildJson(SyncItem item) throws JSONException {
                if (item.category != 1 && item.category != 2) {
                    return null;
                }

                JSONObject tmpEntry = new JSONObject();
                tmpEntry.put(Strings.text(""), item.title);
                tmpEntry.put(Strings.text(""), item.size);
                tmpEntry.put(Strings.text(""), item.note);

                return tmpEntry;
            }
        });
    }

    /**
     * Category 3 items carry title and size but no note.
     */
    private JSONObject buildTypeThreeJson(Collection<PageInfo> pages) throws Exception {
        return buildPageJson(pages,
                new ItemSerializer() {
                    @Override
                    public JSONObject buildJson(SyncItem item) throws JSONException {
                        if (item.category != 3) {
                            return null;
                        }

                        JSONObject tmpEntry = new JSONObject();
                        tmpEntry.put(Strings.text(""), item.title);
                        tmpEntry.put(Strings.text(""), item.size);

                        return tmpEntry;
                    }
                });
    }

    /**
     * Unlike the other builders, this one includes every page, even a page without items, and maps
     * its index to its version as a decimal string; a later PageInfo with the same index
     * overwrites the value.
     */
    private JSONObject buildSizeJson(Collection<PageInfo> pages) throws Exception {
        JSONObject root = new JSONObject();
        for (PageInfo page : pages) {
            root.put(String.valueOf(page.pageIndex), String.valueOf(page.version));
        }
        return root;
    }

    /**
     * Elements must be PageInfo: the raw collection goes unchecked to the builders and is cast
     * again when parsing, so any other type fails with ClassCastException. The version section is
     * always sent, and the two item sections only when they are not empty.
     */
    public ValueHolder syncPages(Collection pages) throws Exception {
        // package
        JSONObject root = new JSONObject();
        JSONObject section = null;
        JSONObject entry = null;

        section = buildSizeJson(pages);
        root.put(Strings.text(""), section);
        section = buildTypeThreeJson(pages);
        if (section.length() > 0) {
            root.put(Strings.text(""), section);
        }
        section = buildTypeOneTwoJson(pages);
        if (section.length() > 0) {
            root.put(Strings.text(""), section);
        }

        // perform
        entry = postJson(true,
                getBaseUrl() + Strings.text(""), Strings.text(""), root.toString());
        entry = checkResponse(entry);
        entry = checkResponse(entry);

        // parse
        ValueHolder holder = new ValueHolder();
        // getInt throws if the status is missing, while optString tolerates a missing reason.
        holder.statusCode = entry.getInt(Strings.text(""));
        holder.reason = entry.optString(Strings.text(""));
        // On a non-zero status, value is not assigned here, so callers must check statusCode
        // before reading it.
        if (holder.statusCode != 0) {
            return holder;
        }

        HashMap<Integer, PageStats> tmpRoot = new HashMap<>();
        holder.value = tmpRoot;
        JSONObject tmpPage = entry.getJSONObject(Strings.text(""));

        // Only pages that were sent and appear in the reply get an entry; a page the server leaves
        // out is missing from the map.
        for (Object object : pages) {
            PageInfo page = (PageInfo) object;
            JSONObject tmpEntry = tmpPage.optJSONObject(String.valueOf(page.pageIndex));
            if (tmpEntry == null) {
                continue;
            }

            PageStats tmpState = new PageStats();
            tmpState.pageIndex = page.pageIndex;
            tmpState.startOffset = tmpEntry.optLong(Strings.text(""));
            tmpState.endOffset = tmpEntry.optLong(Strings.text(""));
            tmpRoot.put(page.pageIndex, tmpState);
        }

        return holder;
    }

    /**
     * Elements must be PageResult. Each round makes one pushPageRequests call for every page whose
     * finished flag is true and clears the flag first. The reply sets the flag again, adds the
     * returned items to the page, and raises its state by their number, so the next request starts
     * from that count. The loop ends when no flag is set, or after the first failing round.
     */
    public ValueHolder resolvePageStates(List pages) throws Exception {
        ValueHolder holder = null;
        ValueHolder tmpResult = null;
        ValueHolder tmpState = null;

        // holder and tmpResult are the same object; the map in its value is filled in place and
        // returned.
        holder = tmpResult = new ValueHolder();
        tmpResult.statusCode = 0;
        tmpResult.reason = "";
        HashMap<Integer, PageState> tmpItem = new HashMap<>();
        tmpResult.value = tmpItem;

        PageState tmpPage = null;
        ArrayList<PageStatus> tmpList = null;

        HashMap<Integer, PageStatus> tmpRoot = new HashMap<>();
        for (Object object : pages) {
            PageResult page = (PageResult) object;
            tmpPage = new PageState();
            tmpPage.pageIndex = page.states;
            tmpPage.items = new ArrayList<>();
            // Starting the flag as true queues every page in the first round.
            tmpPage.finished = true;
            // -1 marks the cursor as not yet taken from a reply.
            tmpPage.cursor = -1;
            tmpItem.put(page.states, tmpPage);

            PageStatus tmpState2 = new PageStatus();
            tmpState2.pageIndex = page.states;
            tmpState2.state = 0;
            // Offsets start at 0; updatedAt comes from the caller's code and stays the same across
            // rounds.
            tmpState2.zoom = 100;
            tmpState2.updatedAt = page.code;

            tmpRoot.put(page.states, tmpState2);
        }

        // Example: pages 1 and 2 go out together; if the reply sets finished only for page 1 and
        // returns 20 items for it, the second round sends only page 1 with state 20, and the loop
        // returns once a reply leaves no flag set.
        while (true) {
            if (tmpList == null) {
                tmpList = new ArrayList<>();
            }

            for (Object object : pages) {
                PageResult page = (PageResult) object;
                tmpPage = tmpItem.get(page.states);
                // Clearing the flag keeps the page out of later rounds unless a reply sets it
                // again; a page missing from the reply stays cleared.
                if (tmpPage.finished) {
                    tmpList.add(tmpRoot.get(page.states));
                    tmpPage.finished = false;
                }
            }

            // Normal exit, with status 0 and the accumulated map; an empty input list ends here in
            // the first round.
            if (tmpList.isEmpty()) {
                return holder;
            }

            tmpState = pushPageRequests(tmpList);
            if (tmpState.statusCode != 0) {
                break;
            }

            // The next round builds a new list, so the PageStatus objects just sent are not queued
            // twice.
            tmpList = null;

            PageState pageState;
            PageStatus tmpState2;

            // Only pages in the reply are updated; pushPageRequests reports only pages it was
            // given, so tmpItem.get finds each of them.
            for (int pageIndex : ((HashMap<Integer, PageState>) tmpState.value).keySet()) {
                pageState = ((HashMap<Integer, PageState>) tmpState.value).get(pageIndex);

                tmpPage = tmpItem.get(pageIndex);
                tmpPage.finished = pageState.finished;
                // Only the first reply sets the cursor; later replies only add items.
                if (tmpPage.cursor < 0) {
                    tmpPage.cursor = pageState.cursor;
                }
                tmpPage.items.addAll(pageState.items);

                tmpState2 = tmpRoot.get(pageIndex);
                // This count is what the next pushPageRequests call sends for the page.
                tmpState2.state += pageState.items.size();
            }
        }

        // Reached only after a failing round: its status and reason replace the success values and
        // the partial items are dropped, so callers get either all results or none.
        if (tmpState.statusCode != 0) {
            tmpResult.statusCode = tmpState.statusCode;
            tmpResult.reason = tmpState.reason;
            tmpItem.clear();
        }

        return holder;
    }

    /**
     * Elements must be PageGroup. Sends level-1 entries and level-2 titles as separate sections,
     * each only when it is not empty, and returns only status and reason; an empty object is still
     * posted when no page has such entries.
     */
    public ValueHolder syncLayers(Collection pages) throws Exception {
        // package
        JSONObject root = new JSONObject();
        JSONObject section = null;
        JSONObject entry = null;

        section = buildTextJson(pages);
        if (section.length() > 0) {
            root.put(Strings.text(""), section);
        }
        section = buildIdArrayJson(pages);
        if (section.length() > 0) {
            root.put(Strings.text(""), section);
        }

        // perform
        entry = postJson(true,
                getBaseUrl() + Strings.text(""), Strings.text(""), root.toString());
        entry = checkResponse(entry);
        entry = checkResponse(entry);

        // parse
        ValueHolder holder = new ValueHolder();
        holder.statusCode = entry.getInt(Strings.text(""));
        holder.reason = entry.optString(Strings.text(""));
        return holder;
    }

    /**
     * Elements must be PageStatus. Sends each page's state, zoom and updatedAt as decimal strings,
     * URL-encodes the whole object for postForm, and on status 0 returns a map from page index to
     * PageState.
     */
    public ValueHolder pushPageRequests(List pages) throws Exception {
        JSONObject root = new JSONObject();
        JSONObject section = null;
        JSONObject entry = null;

        for (Object object : pages) {
            PageStatus page = (PageStatus) object;

            entry = new JSONObject();
            // The object is attached before it is filled; root holds the same reference, so the
            // puts that follow still reach it.
            root.put(String.valueOf(page.pageIndex), entry);
            entry.put(Strings.text(""), String.valueOf(page.state));
            entry.put(Strings.text(""), String.valueOf(page.zoom));
            entry.put(Strings.text(""), String.valueOf(page.updatedAt));
        }

        // perform
        entry = postForm(true,
                getBaseUrl() + Strings.text(""), Strings.text(""), URLEncoder.encode(root.toString()));
        entry = checkResponse(entry);
        entry = checkResponse(entry);

        // parse
        ValueHolder holder = new ValueHolder();
        holder.statusCode = entry.getInt(Strings.text(""));
        holder.reason = entry.optString(Strings.text(""));
        if (holder.statusCode != 0) {
            return holder;
        }

        HashMap<Integer, PageState> tmpRoot = new HashMap<>();
        holder.value = tmpRoot;
        JSONObject tmpPage = entry.getJSONObject(Strings.text(""));

        PageState tmpState = null;
        JSONArray tmpItem = null;

        for (Object object : pages) {
            PageStatus page = (PageStatus) object;
            section = tmpPage.optJSONObject(String.valueOf(page.pageIndex));
            if (section == null) {
                continue;
            }

            tmpState = new PageState();
            tmpState.pageIndex = page.pageIndex;
            // A missing flag reads as false and a missing cursor as 0, so resolvePageStates does
            // not request such a page again.
            tmpState.finished = section.optBoolean(Strings.text(""));
            tmpState.cursor = section.optLong(Strings.text(""));
            tmpItem = section.optJSONArray(Strings.text(""));
            // Every parsed item gets the page index as its itemKey; a missing array gives an empty
            // list, so items is never null.
            if (tmpItem != null) {
                tmpState.items = SyncItem.parseList(tmpState.pageIndex, tmpItem);
            } else {
                tmpState.items = new ArrayList<>();
            }

            tmpRoot.put(page.pageIndex, tmpState);
        }
        return holder;
    }

    /**
     * Elements must be PageValue; each page number maps to its value as a decimal string. On
     * status 0 the reply holds one JSON array per page, parsed into TocEntry objects; pages
     * without an array are left out of the map.
     */
    public ValueHolder pushPageRefs(List pages) throws Exception {
        JSONObject root = new JSONObject();
        JSONObject entry = null;

        for (Object object : pages) {
            PageValue page = (PageValue) object;
            root.put(String.valueOf(page.pageNumber), String.valueOf(page.value));
        }

        // perform
        entry = postForm(true,
                getBaseUrl() + Strings.text(""), Strings.text(""), URLEncoder.encode(root.toString()));
        entry = checkResponse(entry);
        entry = checkResponse(entry);

        // parse
        ValueHolder holder = new ValueHolder();
        holder.statusCode = entry.getInt(Strings.text(""));
        holder.reason = entry.optString(Strings.text(""));
        if (holder.statusCode != 0) {
            return holder;
        }

        HashMap<Integer, PageBundle> tmpRoot = new HashMap<>();
        holder.value = tmpRoot;
        JSONObject tmpPage = entry.getJSONObject(Strings.text(""));

        PageBundle tmpState = null;
        JSONArray tmpItem = null;

        for (Object object : pages) {
            PageValue page = (PageValue) object;

            tmpItem = tmpPage.optJSONArray(String.valueOf(page.pageNumber));
            if (tmpItem == null) {
                continue;
            }

            tmpState = new PageBundle();
            tmpState.pageIndex = page.pageNumber;
            tmpState.entries = TocEntry.parseList(tmpState.pageIndex, tmpItem);

            tmpRoot.put(page.pageNumber, tmpState);
        }
        return holder;
    }

}
