/*
 * Base class for search suggestion rows. It turns a JSON response into up to three sections of
 * items, and it gives subclasses the view reuse, tag binding and default click handling they
 * share. Each subclass's getView first asks getReusableView whether a recycled view fits, then
 * ends with bindTag so the next item can take over its widgets.
 */
package app.store.search.suggest;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;
import app.store.search.SearchHost;

public abstract class BaseItem implements PageObject {
    /**
     * Always null; BookSugItem passes it as the last argument when it opens a book page.
     */
    protected static final String defaultKey = null;
    protected String text;

    /**
     * Entry type codes 1, 2 and 3 become SugItem, BookSugItem and SugTitleItem, and any other code
     * is skipped. Section order is fixed, so entries with codes 2, 1, 2 give [SugItem] followed by
     * [BookSugItem, BookSugItem].
     */
    public static List<List<BaseItem>> parseSections(Context context, JSONObject jSONObject) throws JSONException {
        ArrayList<BaseItem> arrayList = new ArrayList<>();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        JSONArray jSONArray = jSONObject.getJSONArray(Strings.decode(""));
        if (jSONArray != null) {
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                switch (optJSONObject.getInt(Strings.decode(""))) {
                    case 1:
                        arrayList.add(new SugItem(optJSONObject));
                        break;
                    case 2:
                        arrayList2.add(new BookSugItem(optJSONObject));
                        break;
                    case 3:
                        arrayList3.add(new SugTitleItem(optJSONObject.optString(Strings.decode(""))));
                        break;
                }
            }
            // Runs once the whole array has been parsed, and only on the plain suggestion list,
            // because applyAuthorTypes looks at the size of that list.
            SugItem.applyAuthorTypes(context, arrayList);
        }
        // One section per item kind, empty sections are left out
        ArrayList arrayList4 = new ArrayList();
        if (!arrayList.isEmpty()) {
            arrayList4.add(arrayList);
        }
        if (!arrayList2.isEmpty()) {
            arrayList4.add(arrayList2);
        }
        if (!arrayList3.isEmpty()) {
            arrayList4.add(arrayList3);
        }
        return arrayList4;
    }

    // Reuses the view only when it was bound by an item of the same view type
    protected View getReusableView(View view) {
        BaseItem baseItem;
        if (!(view == null || (baseItem = (BaseItem) view.getTag()) == null || baseItem.getViewType() != getViewType())) {
            return view;
        }
        return null;
    }

    public void onClick(SearchHost searchHost) {
        // Only view types 0 to 2 get here, and the type doubles as the index into the three
        // hitSources entries.
        if (getViewType() <= 2) {
            searchHost.setHitWord(getText());
            String[] hitSources = {Strings.decode(""), Strings.decode(""), Strings.decode("")};
            Analytics.getInstance().recordValue(Strings.decode(""), hitSources[getViewType()]);
        }
    }

    public String getText() {
        return this.text;
    }

    /**
     * The tag records which item last bound the view; reuse checks and widget borrowing both read
     * it.
     */
    protected void bindTag(View view) {
        view.setTag(this);
    }
}
