/*
 * Builds a horizontal page indicator with a previous button, a centered row holding an "all" cell
 * followed by count numbered cells, and a next button. Each click goes to the PositionCalculator:
 * previous and next call moveToPrevious and moveToNext, the all cell calls moveTo(-1), and the
 * cell labelled n calls moveTo(n - 1). setSelectedIndex applies the same offset in reverse, so
 * index -1 highlights the all cell and index i highlights the cell labelled i + 1.
 * setShowInFullScreen switches images, label colours, padding and background between two styles,
 * and the constructor starts in the non-full-screen style with the all cell selected.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.reader.ui.widget.TextButton;
import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

public class CalloutIndicatorView extends LinearLayout implements PageIndicator {
    /**
     * Holds the all cell at child 0 and the numbered cells at children 1 to count;
     * setSelectedIndex and setShowInFullScreen both depend on that order.
     */
    private final LinearLayout itemRow;
    /**
     * The previous and next buttons sit outside itemRow, so the selection loop and the per-item
     * styling loops never reach them.
     */
    private final CalloutCell leftCell;
    private final CalloutCell rightCell;
    private final CalloutCell allCell;
    private final PositionCalculator listener;

    /**
     * count sets how many numbered cells are created; a count of zero or less leaves only the all
     * cell in the row.
     */
    public CalloutIndicatorView(Context context, int count, PositionCalculator listener) {
        super(context);
        this.listener = listener;
        this.leftCell = new CalloutCell(context);
        this.rightCell = new CalloutCell(context);
        this.allCell = new CalloutCell(context);

        this.leftCell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalloutIndicatorView.this.listener.moveToPrevious();
            }
        });
        this.rightCell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalloutIndicatorView.this.listener.moveToNext();
            }
        });
        this.allCell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all cell passes -1, one below the first numbered position.
                CalloutIndicatorView.this.listener.moveTo(-1);
            }
        });

        itemRow = new LinearLayout(getContext());
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.setMargins(DisplayUtils.dpToPx(context, 10), 0, DisplayUtils.dpToPx(context, 10), 0);
        itemRow.addView(allCell, params);
        for (int x = 1; x <= count; x++) {
            CalloutCell item = new CalloutCell(context);
            item.setLabelText(x+"");
            LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            frameLayoutParams.setMargins(DisplayUtils.dpToPx(context, 10), 0, DisplayUtils.dpToPx(context, 10), 0);
            itemRow.addView(item, frameLayoutParams);
            // Copied into a final local so each listener keeps its own number; the cell labelled 3
            // calls moveTo(2).
            final int position = x;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalloutIndicatorView.this.listener.moveTo(position - 1);
                }
            });
        }
        // The two buttons take their natural width, while the middle FrameLayout has zero width
        // and weight 1, so it takes all remaining space and centers itemRow inside it.
        this.addView(leftCell, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(itemRow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.addView(frameLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        this.addView(rightCell, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Both calls must run after itemRow is filled, because they walk its children.
        setShowInFullScreen(false);
        setSelectedIndex(-1);
    }

    @Override
    public void setSelectedIndex(int index) {
        // Child x is selected only when x equals index + 1, so exactly one child is selected for
        // index -1 to count - 1 and none otherwise; index 2 selects child 3, the cell labelled 3.
        for (int x = 0; x < this.itemRow.getChildCount(); x++) {
            View view = this.itemRow.getChildAt(x);
            boolean selected = false;
            if (index + 1 == x) {
                selected = true;
            }
            view.setSelected(selected);
        }
    }

    public void setShowInFullScreen(boolean show) {
        int x;
        if (show) {
            leftCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__left_1);
            rightCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__right_1);
            allCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__all_1);
            allCell.setAdjustBounds(false);
            // Starts at 1 because the all cell at child 0 already received its own image above and
            // has no label text.
            for (x = 1; x < this.itemRow.getChildCount(); x++) {
                CalloutCell item = (CalloutCell) this.itemRow.getChildAt(x);
                // -1 is the ARGB int for opaque white, and adjust-view-bounds is turned off for
                // the item backgrounds in this style.
                item.setLabelColor(-1);
                item.setAdjustBounds(false);
                item.setImage(AppResources.DrawableIds.reading__callout_indicator_view__item_bg_1);
            }
            setPadding(DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 3), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 3));
            setBackgroundResource(AppResources.DrawableIds.reading__callout_indicator_view__bg);
            return;
        }
        leftCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__left);
        rightCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__right);
        allCell.setImage(AppResources.DrawableIds.reading__callout_indicator_view__all);
        for (x = 1; x < this.itemRow.getChildCount(); x++) {
            CalloutCell view = (CalloutCell) this.itemRow.getChildAt(x);
            // -16777216 is 0xFF000000, opaque black, the same colour the label starts with.
            view.setLabelColor(-16777216);
            view.setImage(AppResources.DrawableIds.reading__callout_indicator_view__item_bg);
        }
        // ColorDrawable(0) is fully transparent and replaces the full-screen background resource.
        setBackgroundDrawable(new ColorDrawable(0));
        // In this style the left padding is zero while the right padding keeps 10 dp.
        setPadding(0, DisplayUtils.dpToPx(getContext(), 1), DisplayUtils.dpToPx(getContext(), 10), DisplayUtils.dpToPx(getContext(), 1));
    }

    /**
     * Clickable cell that stacks an optional image and an optional centered label in a
     * FrameLayout; each child is created only on first use, so a cell that never gets text has no
     * label view.
     */
    private static class CalloutCell extends FrameLayout {
        private TextButton labelView;
        private ImageView imageView;

        /**
         * Creates the image on first use, scaled to fit and centered, with adjust-view-bounds on
         * until setAdjustBounds changes it.
         */
        private ImageView getImageView() {
            if (this.imageView == null) {
                this.imageView = new ImageView(getContext());
                this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                getImageView().setAdjustViewBounds(true);
                this.addView(this.imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            return this.imageView;
        }

        public void setLabelColor(int color) {
            getLabelView().setTextColor(color);
        }

        public void setLabelText(String text) {
            getLabelView().setText(text);
        }

        private TextButton getLabelView() {
            if (this.labelView == null) {
                this.labelView = new TextButton(getContext());
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning a
                // size in pixels.
                this.labelView.setTextSize(0, this.getResources().getDimension(AppResources.DimenIds.general_font__shared__e));
                this.labelView.setTextColor(-16777216);
                this.labelView.setGravity(Gravity.CENTER);
                this.addView(labelView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            return this.labelView;
        }

        public void setAdjustBounds(boolean adjust) {
            getImageView().setAdjustViewBounds(adjust);
        }

        public void setImage(int id) {
            getImageView().setImageResource(id);
        }

        public CalloutCell(Context context) {
            super(context);
        }
    }
}
