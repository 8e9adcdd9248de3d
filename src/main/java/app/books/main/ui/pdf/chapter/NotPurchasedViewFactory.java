/*
 * Builds the not-purchased line of a chapter list. It inflates a layout without attaching it and
 * gives it a fixed height and side margins. It fills a summary text, an action title and an icon
 * from the entry's JSON fields, and tags the view with the entry's trackId for automatic logging.
 * ChapterListBuilder registers this factory and calls createView for entries whose type matches
 * getType.
 */
package app.books.main.ui.pdf.chapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;
import app.view.autolog.AutoLogger;
import app.reader.res.AppResources;

public class NotPurchasedViewFactory implements ItemViewFactory {

    private final Context context;

    public NotPurchasedViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        // The registry compares this decoded key with each entry's type to choose this factory.
        return Strings.decode("");
    }

    @Override
    public View createView(JSONObject jReqObj, ViewGroup rootView, int currentPagePosition) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // attachToRoot is false, so ChapterListBuilder decides where and when the view is added;
        // rootView only supplies layout context.
        View newItem = inflater.inflate(AppResources.LayoutIds.reading__chapter_not_purchased_view__activity_line, rootView, false);

        // LinearLayout params are needed because the builder casts item params to that type when
        // adding spacing; height is fixed at 33 dp with 26 dp side margins.
        LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this.context, 33.0F));
        paramsLinear.gravity = Gravity.TOP;
        paramsLinear.leftMargin = DisplayUtils.dpToPx(this.context, 26.0F);
        paramsLinear.rightMargin = DisplayUtils.dpToPx(this.context, 26.0F);
        newItem.setLayoutParams(paramsLinear);

        TextView yetText = (TextView) newItem.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__activity_line_summary);
        // optString returns an empty string for a missing key, so absent fields show blank text
        // instead of failing.
        String text = jReqObj.optString(Strings.decode(""));
        yetText.setText(text);

        TextView actionText = (TextView) newItem.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__activity_line_action);
        String actionTitle = jReqObj.optString(Strings.decode(""));
        actionText.setText(actionTitle);

        //加载小ICON图标
        ImageView iconView = (ImageView) newItem.findViewById(AppResources.IdRes.reading__chapter_not_purchased_view__activity_line_icon);
        String iconUrl = jReqObj.optString(Strings.decode(""));
        // Glide loads the image and fills the icon later, so it may appear after the row is
        // already on screen.
        Glide.with(this.context).load(iconUrl).into(iconView);

        //需要记录的标记
        String trackId = jReqObj.optString(Strings.decode(""));
        if (!TextUtils.isEmpty(trackId)) {
            AutoLogger.getInstance().putExtraInfo(Strings.decode(""), trackId, newItem);
        }

        return newItem;
    }
}
