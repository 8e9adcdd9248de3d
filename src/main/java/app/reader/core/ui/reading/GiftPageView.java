/*
 * Adds two extras to a reading page: a gift card overlay on first-chapter pages when the feature
 * reports a gift, and a custom view taken from pages whose content is a CustomViewProvider.
 * setPage clears the old gift card, picks up the new custom view, toggles the placeholder and
 * passes the view to pageContent, and drawPage paints the viewport's drawable over such pages. The
 * PdfPageView feature, looked up from the context, supplies the gift, status colour, view rect,
 * layout padding and the manager that releases custom views. startVideo and pauseVideo find a
 * VideoTextureView inside the custom view by id.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import app.cloud.books.Gift;
import app.pdf.layout.page.LayoutInfo;
import app.pdf.layout.page.PageNavigator;
import app.document.view.spread.FlowPosition;
import framework.page.FeatureHost;
import app.reader.res.AppResources;

public class GiftPageView extends PageView {
    private GiftCardView giftView = null;
    private View customView = null;

    /**
     * Both fields are filled in field initializers, which run after the superclass constructor
     * returns, and they stay fixed for the life of this view.
     */
    private final PdfPageView feature = FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
    private final Gift giftCart = feature.getGift();

    public GiftPageView(Context context, PageModel model) {
        super(context, model);
    }

    @Override
    protected StatefulView createPageDrawable(Context context) {
        return new ChapterStateView(context);
    }

    @Override
    public void drawPage(Canvas canvas, boolean lazyLoading) {
        // Without a page drawable, the superclass draws the page as usual.
        if (pageDrawable == null) {
            super.drawPage(canvas, lazyLoading);
            return;
        }
        if (pageModel.getContent() instanceof CustomViewProvider) {
            // A suppressed viewport draws nothing at all, not even the page underneath.
            if (pageDrawable.getViewport().suppressed) {
                return;
            }
            // Lazy loading is forced off so the page is fully drawn before the viewport drawable
            // is painted on top of it.
            super.drawPage(canvas, false);
            LayoutInfo layoutInfo = pageDrawable.getViewport();
            // A navigator supplies its own bounds; any other page drawable uses its full bounds.
            if (pageDrawable instanceof PageNavigator) {
                // set the drawing bounds for the navigator
                layoutInfo.drawable.setBounds(((PageNavigator)pageDrawable).getNavigatorBounds());
            }else {
                layoutInfo.drawable.setBounds(pageDrawable.getBounds());
            }
            layoutInfo.drawable.draw(canvas);
        }else {
            super.drawPage(canvas, lazyLoading);
        }
    }

    /**
     * 在要显示的页上添加礼包视图，每本书只在章节头上显示一份
     */
    @Override
    protected void addGiftView(Page item) {
        super.addGiftView(item);
        // The gift card needs a non-empty content frame, a gift, and a selection that starts in
        // chapter 0; the gift check runs before the cast, and the start position must be a
        // FlowPosition.
        Rect frameRect = getPageDrawable().getContentBounds();
        if (!frameRect.isEmpty() && giftCart != null &&
                ((FlowPosition)getPageDrawable().getSelection().getStart()).getChapterIndex() == 0) {
            giftView = (GiftCardView) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__gift_view, this, false);
            giftView.setGiftCart(giftCart);
            giftView.setStatusColor(FeatureHost.of(getContext()).queryFeature(PdfPageView.class).getStatusColor());
            //设置视图位置
            //此处需要按照布局边距和页边空位置进行
            Rect clientRect = FeatureHost.of(getContext()).queryFeature(PdfPageView.class).getViewRect();
            Rect margins = FeatureHost.of(getContext()).queryFeature(PdfPageView.class).getDocument().getLayoutInfo().padding;
            // Padding fits the card to the content frame plus the layout margins: with a 1080 px
            // view rect, a frame from 60 to 1020 and 20 px side margins, left padding is 60 + 20 =
            // 80 and right padding is 1080 - 1020 + 20 = 80.
            giftView.setPadding(frameRect.left + margins.left,
                    frameRect.top + margins.top,
                    clientRect.width() - frameRect.right + margins.right,
                    clientRect.height() - frameRect.bottom + margins.bottom);
            addView(giftView);
        }
    }

    /**
     * 是否显示视频
     */
    @Override
    public boolean hasCustomView() {
        return customView != null;
    }

    /**
     * 释放视频资源
     */
    @Override
    public void recycleCustomView() {
        if (!hasCustomView()) {
            return;
        }

        // customView itself is not cleared here, so hasCustomView keeps returning true until
        // setPage changes it.
        feature.getCustomViewManager().release(customView);
    }

    @Override
    public void startVideo() {
        super.startVideo();
        if (customView != null) {
            // If the custom view has no view with this id, playback is skipped.
            VideoTextureView videoTextureView = (VideoTextureView) customView.findViewById(AppResources.IdRes.reading__video_view__video);
            if (videoTextureView != null) {
                videoTextureView.play();
                videoTextureView.requestFocus();
            }
        }
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        if (customView != null) {
            VideoTextureView videoTextureView = (VideoTextureView) customView.findViewById(AppResources.IdRes.reading__video_view__video);
            if (videoTextureView != null) {
                videoTextureView.pause();
            }
        }
    }

    @Override
    public void setPage(Page item) {
        super.setPage(item);
        // Removes the previous page's gift card without a layout pass; a new card can only come
        // from addGiftView.
        if (giftCart != null) {
            removeViewInLayout(giftView);
            giftView = null;
        }

        if (item != null && item.getContent() instanceof CustomViewProvider) {
            customView = ((CustomViewProvider)item.getContent()).getCustomView();
        }else {
            customView = null;
        }

        // The placeholder is hidden whenever a custom view fills the page.
        if (customView != null) {
            placeholder.setVisibility(View.GONE);
        }else {
            placeholder.setVisibility(View.VISIBLE);
        }

        pageContent.setCustomView(customView);
    }

    @Override
    public void setStatusColor(int color) {
        super.setStatusColor(color);
        // Keeps an existing gift card in step with status colour changes made after it was
        // created.
        if (giftView != null) {
            giftView.setStatusColor(color);
        }
    }
}
