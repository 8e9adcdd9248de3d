/*
 * A dialog that shows a note in a floating bubble with an arrow pointing at a rectangle on the
 * page. The constructor inflates an ArrowPanel, places the note layout in its center and picks day
 * or night backgrounds and arrows once. showContent swaps in caller-supplied content inside a
 * scroll container whose height is capped, and showAroundRect positions the bubble and shows it. A
 * touch-down that reaches the bubble view dismisses the dialog, and each dismissal runs an
 * optional callback.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.LayoutIds;
import app.reader.core.util.DisplaySettings;
import app.reader.ui.widget.ArrowPanel;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.ScrollContainer;

public class NoteBubblePopup extends AdEventSource {
    private ArrowPanel bubbleView;
    private ViewGroup contentContainer;
    private final PdfPageView owner;
    private ScrollContainer menuScroll;
    private Runnable dismissAction;

    /**
     * Delegates first so that contentContainer exists before the click listener is attached to it.
     */
    public NoteBubblePopup(Context context, View.OnClickListener listener, PdfPageView pdfPageView) {
        this(context, pdfPageView);
        this.contentContainer.setOnClickListener(listener);
    }


    public NoteBubblePopup(Context context, final PdfPageView pdfPageView) {
        super(context);
        owner = pdfPageView;
        bubbleView = (ArrowPanel) LayoutInflater.from(context).inflate(LayoutIds.general__bubble_floating_view, null);
        bubbleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch-down closes the bubble and consumes the event; move and
                // up events pass through unhandled.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // 实际显示内容区域
        bubbleView.setCenterViewResource(LayoutIds.reading__note_view);
        // The center view is the container that showContent later empties and refills.
        contentContainer = (ViewGroup) bubbleView.getCenterView();
        contentContainer.setBackgroundResource(DisplaySettings.isNightMode() ?
                DrawableIds.reading__shared__floating_background2
                : DrawableIds.reading__shared__floating_background1);
        // 8 dp of padding on every side separates the content from the arrow panel's edges.
        int padding = DisplayUtils.dpToPx(getContext(), 8f);
        bubbleView.setContentPadding(padding, padding, padding, padding);
        // 设置箭头

        bubbleView.setUpArrow(DisplaySettings.isNightMode() ?
                DrawableIds.reading__shared__floating_top_pointer2 :
                DrawableIds.reading__shared__floating_top_pointer1);
        // Night mode is read only here, so a theme change while this dialog exists does not swap
        // the arrows or the background.
        bubbleView.setDownArrow(DisplaySettings.isNightMode() ?
                DrawableIds.reading__shared__floating_bottom_pointer2
                : DrawableIds.reading__shared__floating_bottom_pointer1);
        // 背景不变暗
        setDimAmount(0f);

        // 设置显示view
        this.setContentView(bubbleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showAroundRect(Rect rect) {
        // Grows the caller's rect in place by 2 dp above and below, which is 4 px each way at
        // density 2, so the arrow does not touch the target.
        int height = DisplayUtils.dpToPx(getContext(), 2f);
        rect.top -= height;
        rect.bottom += height;
        bubbleView.showAt(new Rect[]{rect}, true, DisplayUtils.dp(2));

        // Repeated calls on a showing bubble only move it, because show() is skipped.
        if (!isShowing()) {
            show();
        }
    }

    public void showContent(View view, int width, int height, boolean scrollable) {

        // Each call builds a new scroll container and drops the previous one, since removeAllViews
        // clears the container below.
        menuScroll = new ScrollContainer(getContext());
        menuScroll.setFadingEdgeLength(0);
        menuScroll.setClipChildren(true);
        menuScroll.setBackgroundColor(0);
        menuScroll.setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 8f), 0);
        int contentPadding = DisplayUtils.dpToPx(getContext(), 25f);
        // Uses 25 dp of padding except 17 dp on the right, where the scroll container adds its own
        // 8 dp of right padding; -2 in the layout params is WRAP_CONTENT.
        this.contentContainer.setPadding(contentPadding, contentPadding, DisplayUtils.dpToPx(getContext(), 17f), contentPadding);
        menuScroll.setOrientation(LinearLayout.VERTICAL);
        menuScroll.addView(view, new LinearLayout.LayoutParams(-2, -2));
        menuScroll.attachContent(view, scrollable);
        this.contentContainer.removeAllViews();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Tall content is capped at a third of the screen height: on a 2400 px screen, a height of
        // 1000 gives an 800 px scroll area, while 600 stays wrap-content.
        if (height > dm.heightPixels / 3) {
            this.contentContainer.addView(this.menuScroll, -2, dm.heightPixels / 3);
        } else {
            this.contentContainer.addView(this.menuScroll, new LinearLayout.LayoutParams(-2, -2));
        }
    }

    public void setDismissAction(Runnable dismissAction) {
        this.dismissAction = dismissAction;
    }


    @Override
    public void dismiss() {
        // The callback runs after the dialog is closed, on every dismiss, including the one from
        // the touch handler.
        super.dismiss();
        if (dismissAction != null) {
            dismissAction.run();
        }
    }
}
