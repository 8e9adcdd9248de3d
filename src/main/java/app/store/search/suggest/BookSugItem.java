/*
 * Suggestion row for one book. It keeps the title, id, cover address and a marker code read from
 * JSON, and shows them as a cover with an optional comic or audio badge and a title. A tap opens
 * the book's page. The widget fields belong to whichever item last bound the recycled view, and
 * copyViews hands them on to the new item.
 */
package app.store.search.suggest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import app.reader.res.AppResources;
import app.reader.core.util.Strings;
import app.reader.ui.widget.TimeFormatter;
import app.store.search.SearchHost;
import app.store.payment.PageLauncher;

public class BookSugItem extends BaseItem {
    private ImageView coverMarkerView;
    private ImageView coverView;
    private final String bookId;
    private final String coverUrl;
    /**
     * Defaults to 1 when absent. It picks the cover badge and is also passed along when the book
     * page is opened.
     */
    private final int markerType;
    private TextView titleView;

    @Override // app.store.search.suggest.PageObject
    public int getViewType() {
        return 4;
    }

    public BookSugItem(JSONObject jSONObject) {
        this.text = jSONObject.optString(Strings.decode(""));
        this.bookId = jSONObject.optString(Strings.decode(""));
        this.coverUrl = jSONObject.optString(Strings.decode(""));
        this.markerType = jSONObject.optInt(Strings.decode(""), 1);
    }

    @Override // app.store.search.suggest.PageObject
    public View getView(View view, ViewGroup viewGroup, String str) {
        View reusableView = getReusableView(view);
        if (reusableView == null) {
            reusableView = LayoutInflater.from(viewGroup.getContext()).inflate(AppResources.LayoutIds.store__sug_item_view__book, (ViewGroup) null);
            this.coverView = (ImageView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__book_cover);
            this.coverMarkerView = (ImageView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__book_cover_marker);
            this.titleView = (TextView) reusableView.findViewById(AppResources.IdRes.store__sug_item_view__book_title);
        } else {
            // The tag is the BookSugItem that last bound this view; the cast holds because
            // getReusableView already matched view type 4.
            copyViews((BookSugItem) reusableView.getTag());
        }
        Glide.with(viewGroup.getContext()).load(this.coverUrl).placeholder(AppResources.DrawableIds.general__book_cover_view__duokan_cover).into(this.coverView);
        // Marker 6 shows the comic badge and 9 the audio badge. Every other value, including the
        // default 1, hides the badge (8 is GONE), so a recycled view never keeps its previous
        // book's badge.
        switch (this.markerType) {
            case 6:
                this.coverMarkerView.setVisibility(0);
                this.coverMarkerView.setImageResource(AppResources.DrawableIds.general__book_cover_view__comic);
                break;
            case 9:
                this.coverMarkerView.setVisibility(0);
                this.coverMarkerView.setImageResource(AppResources.DrawableIds.general__book_cover_view__sound);
                break;
            default:
                this.coverMarkerView.setVisibility(8);
                break;
        }
        this.titleView.setText(TimeFormatter.format(this.text, str, -27605));
        bindTag(reusableView);
        return reusableView;
    }

    public void copyViews(BookSugItem bookSugItem) {
        this.coverView = bookSugItem.coverView;
        this.titleView = bookSugItem.titleView;
        this.coverMarkerView = bookSugItem.coverMarkerView;
    }

    @Override // app.store.search.suggest.BaseItem
    public void onClick(SearchHost searchHost) {
        // Replaces the base hit-word handling, so a book tap records nothing and opens the page
        // directly.
        PageLauncher.openPage(searchHost.getContext(), this.markerType, this.bookId, defaultKey);
    }
}
