/*
 * Fills one product ad view from a LandingPageInfo. The image is loaded with Glide, either plain
 * or centre-cropped with rounded corners. The title gets a leading icon span when the item is
 * flagged as Tmall or free shipping. Both prices are shown, with the original price struck
 * through, and clicks on the whole view are forwarded to the listener with this item.
 */
package ad.landing;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;
import app.reader.core.util.Strings;
import app.reader.ui.widget.glide.transform.RoundedCornersTransformation;

/**
 * 負責淘寶商品廣告的渲染
 */
public class TaobaoItemAdBinder {

    // ===== 公開方法 =====

    /**
     * 綁定廣告數據到視圖
     */
    public void bind(Context context, View view, LandingPageInfo data, boolean useRounded, AdActionListener listener) {
        ImageView imageView = (ImageView) view.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__image);
        TextView titleText = (TextView) view.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__title);
        TextView originalPriceText = (TextView) view.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__old_price);
        TextView currentPriceText = (TextView) view.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__price);

        // 設置商品圖片
        if (useRounded) {
            // A 2dp radius is converted to pixels for the current screen density.
            int cornerRadius = DisplayUtils.dpToPx(context, 2.0f);
            // Centre-crop comes first, so the corners are rounded on the cropped bitmap that will
            // actually be shown.
            BitmapTransformation[] transformations = {new CenterCrop(context), new RoundedCornersTransformation(context, cornerRadius)};
            Glide.with(context)
                    .load(data.imageUrl)
                    .transform(transformations)
                    .into(imageView);
        } else {
            Glide.with(context).load(data.imageUrl).into(imageView);
        }

        // 設置商品標題（可能包含標識圖示）
        if (!data.isTmall && !data.isFreeShipping()) {
            titleText.setText(data.title);
        } else {
            String prefix = Strings.decrypt("");
            String fullTitle = prefix + data.title;
            SpannableString spannableTitle = new SpannableString(fullTitle);

            // 依天貓與包郵標記選擇圖示
            int iconResId;
            // The combined icon is checked first; otherwise it could not be reached, because the
            // free-shipping and Tmall branches would each match first.
            if (data.isTmall && data.isFreeShipping()) {
                iconResId = AppResources.DrawableIds.reading__taobao_item_ad_view__tmall_postfree;
            } else if (data.isFreeShipping()) {
                iconResId = AppResources.DrawableIds.reading__taobao_item_ad_view__postfree;
            } else {
                iconResId = AppResources.DrawableIds.reading__taobao_item_ad_view__tmall;
            }

            Drawable iconDrawable = context.getResources().getDrawable(iconResId);
            // The span draws the drawable at its bounds, so the bounds must be set to the
            // drawable's intrinsic minimum size before use.
            iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(), iconDrawable.getMinimumHeight());

            CenteredImageSpan centeredSpan = new CenteredImageSpan(iconDrawable, 1);
            // The span replaces the first four characters of fullTitle with the icon, so those
            // characters are expected to come from prefix. If fullTitle were shorter than four
            // characters, setSpan would throw.
            spannableTitle.setSpan(centeredSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            titleText.setText(spannableTitle);
        }

        // 設置價格
        String currencySymbol = context.getString(AppResources.StringRes.store__shared__yuan);
        TextPaint priceTextPaint = originalPriceText.getPaint();
        // The original price's paint is set to strike-through so it reads as the former price.
        priceTextPaint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // Only the original price gets the currency symbol prepended; the current price is shown
        // as given.
        originalPriceText.setText(currencySymbol + data.originalPrice);
        currentPriceText.setText(data.price);

        // ===== 事件處理 =====

        // 商品項目點擊
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (listener != null) {
                    // The click passes the same data object this view was bound with.
                    listener.onItemClick(clickedView, data);
                }
            }
        });
    }
}
