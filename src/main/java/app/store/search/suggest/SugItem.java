/*
 * Plain text suggestion row that shows a title and an author label. On click it opens a web page
 * whose address is built from its url, its title and a rank-based type string. The label starts as
 * a fixed resource string, and parseSections prefixes it by rank through applyAuthorTypes when
 * more than one such item arrives. Widget references pass between items through the tag on a
 * recycled view.
 */
package app.store.search.suggest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duokan.reader.DkApp;

import java.util.List;

import org.json.JSONObject;

import framework.page.PageHost;
import app.reader.core.log.Logger;
import app.reader.res.AppResources;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.TimeFormatter;
import app.store.search.SearchHost;
import app.store.search.WebPage;
import app.api.book.AppConfig;

public class SugItem extends BaseItem {
    private String authorText;
    private TextView authorCategoryView;
    private final int rank;
    private final String title;
    private TextView titleView;
    private final String url;

    public SugItem(JSONObject jSONObject) {
        this.title = jSONObject.optString(Strings.decode(""));
        this.text = this.title;
        this.url = jSONObject.optString(Strings.decode(""));
        // Defaults to 1 and is used 1-based into both string arrays, so 0 or a rank past an
        // array's end adds no prefix and yields an empty type.
        this.rank = jSONObject.optInt(Strings.decode(""), 1);
        this.authorText = DkApp.get().getString(AppResources.StringRes.store_sug_item_view__author);
    }

    private static String getAuthorType(Context context, int i) {
        String[] stringArray = context.getResources().getStringArray(AppResources.ArrayRes.store_sug_item_view__author_type);
        // The check only logs a rank past the array's end; the bounds test below still returns an
        // empty string for it, and for 0 or negative ranks too.
        Logger.get().check(i <= stringArray.length);
        if (i > 0 && i <= stringArray.length) {
            return stringArray[i - 1];
        }
        return "";
    }

    static void applyAuthorTypes(Context context, List<BaseItem> list) {
        // A lone suggestion keeps the plain label. Every element is cast to SugItem, so only the
        // list built from type 1 entries may be passed in.
        if (list.size() > 1) {
            String[] stringArray = context.getResources().getStringArray(AppResources.ArrayRes.store_sug_item_view__author_type_name);
            for (BaseItem baseItem : list) {
                ((SugItem) baseItem).applyAuthorNames(stringArray);
            }
        }
    }

    private String buildUrl() {
        return AppConfig.getInstance().build(this.url, this.title, getAuthorType(DkApp.get(), this.rank));
    }

    @Override // app.store.search.suggest.PageObject
    public int getViewType() {
        return 3;
    }

    @Override // app.store.search.suggest.PageObject
    public View getView(View view, ViewGroup viewGroup, String str) {
        View reusableView = getReusableView(view);
        if (reusableView == null) {
            reusableView = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.LayoutIds.store__sug_item_view, (ViewGroup) null);
            this.titleView = (TextView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__title);
            this.authorCategoryView = (TextView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__author_category);
            this.authorCategoryView.setVisibility(0);
            reusableView.setTag(AppResources.IdRes.tag_auto_log__layout_id, Strings.decode(""));
        } else {
            SugItem sugItem = (SugItem) reusableView.getTag();
            this.titleView = sugItem.titleView;
            this.authorCategoryView = sugItem.authorCategoryView;
        }
        this.titleView.setText(TimeFormatter.format(this.title, str, -27605));
        this.authorCategoryView.setText(this.authorText);
        bindTag(reusableView);
        return reusableView;
    }

    @Override // app.store.search.suggest.BaseItem
    public void onClick(SearchHost searchHost) {
        PageHost context = searchHost.getContext();
        WebPage webPage = new WebPage(context);
        webPage.loadUrl(buildUrl());
        context.queryFeature(ReaderFeature.class).pushPageSmoothly(webPage, null);
    }

    public void applyAuthorNames(String[] strArr) {
        if (this.rank <= strArr.length && this.rank > 0) {
            // Example: rank 2 with names {A, B, C} puts B in front of the current label. A second
            // call would stack another prefix; parseSections calls this once per item.
            this.authorText = strArr[this.rank - 1] + this.authorText;
        }
    }
}
