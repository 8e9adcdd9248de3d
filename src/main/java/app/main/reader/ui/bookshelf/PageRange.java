/*
 * Draws a bookshelf grid cell for a single book or a category and adds discount decorations.
 * setItemData decides which decorations apply: a discounted book shows a full-width action view
 * bound to it, while a discounted category gets a background, an icon chosen by resource name and
 * a text badge. onMeasure sizes the cover at a fixed aspect ratio plus a bottom inset. onLayout
 * places the title, subtitle and these extras above it, and onDraw paints the extras over the base
 * cell.
 */
package app.main.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;
import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.api.book.ChapterPurchaseList;
import app.reader.ui.widget.PageObject;
import app.reader.ui.widget.ResourceDrawables;
import app.reader.ui.widget.TextBadge;
import app.reader.res.AppResources.DimenIds;
import app.reader.res.AppResources.DrawableIds;
import app.bookshelf.explorer.BookItemBase;
import app.bookshelf.explorer.GridLayoutUtils;

public class PageRange extends BookItemBase {
    /**
     * Both paddings are static: they are computed on first use from one instance's drawables, then
     * shared by all instances.
     */
    private static Rect categoryShadowPadding;
    private static Rect coverPadding;
    protected Drawable discountBackground;
    protected Drawable discountIcon;
    protected TextBadge discountBadge;

    /**
     * Shown only for discounted books when the setting allows; otherwise reset and gone.
     */
    protected LoadTask actionView;

    public PageRange(Context context) {
        this(context, null);
    }

    public PageRange(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.actionView = new LoadTask(getContext());
        this.actionView.setVisibility(View.GONE);
        this.actionView.setOnClickListener(this.clickListener);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        addView(this.actionView, new ViewGroup.LayoutParams(-1, -2));
    }

    @Override
    protected Rect getCoverPadding() {
        if (coverPadding == null) {
            coverPadding = new Rect();
            getCoverDrawable().getPadding(coverPadding);
        }
        return coverPadding;
    }

    @Override
    protected Rect getCategoryShadowPadding() {
        // If the shadow drawable is missing, the cached padding stays empty.
        if (categoryShadowPadding == null) {
            categoryShadowPadding = new Rect();
            Drawable drawable = ResourceDrawables.getDrawable(getContext(), DrawableIds.general__shared__book_grid_category_shadow);
            if (drawable != null) {
                drawable.getPadding(categoryShadowPadding);
            }
        }
        return categoryShadowPadding;
    }

    @Override
    protected boolean isShadowEnabled() {
        return true;
    }

    @Override
    protected PageObject getBookCoverDrawable() {
        // Created once, with the cover callback set so the drawable can request redraws.
        if (this.bookCoverDrawable == null) {
            this.bookCoverDrawable = new PageObject(getContext(), DrawableIds.general__shared__book_grid_shadow);
            this.bookCoverDrawable.setCallback(this.coverCallback);
        }
        return this.bookCoverDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Extras are painted after the base cell so they sit on top; each may be null.
        super.onDraw(canvas);

        if (this.discountBackground != null) {
            this.discountBackground.draw(canvas);
        }

        if (this.discountIcon != null) {
            this.discountIcon.draw(canvas);
        }

        if (this.discountBadge != null) {
            this.discountBadge.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Mode 2 places no children; mode 1 skips the subtitle.
        if (this.layoutMode != 2) {
            int width;
            // The names are swapped: height holds the cell width and width the cell height, and
            // both are reused below as scratch values.
            int height = right - left;
            width = bottom - top;

            // The title top sits getBottomInset above the cell bottom, inset sideways by the
            // shadow padding.
            this.titleView.layout(getCategoryShadowPadding().left, (width - getBottomInset()), height - getCategoryShadowPadding().right, (width - getBottomInset()) + this.titleView.getMeasuredHeight());

            if (this.layoutMode != 1) {
                this.subtitleView.layout(getCategoryShadowPadding().left, this.titleView.getBottom(), height - getCategoryShadowPadding().right, this.titleView.getBottom() + this.subtitleView.getMeasuredHeight());
            }

            // 0 is View.VISIBLE.
            if (this.actionView.getVisibility() == 0) {
                // The title position is only final after layout, so the action view is placed above it afterwards
                this.titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        int actionBottom = PageRange.this.titleView.getTop() - PageRange.this.getCategoryShadowPadding().bottom
                                - DisplayUtils.dpToPx(PageRange.this.getContext(), 2.0f);
                        // Spans the full width, with its bottom 2 dp above the title less the
                        // shadow padding, and uses the view's preferred height.
                        PageRange.this.actionView.layout(0, actionBottom - PageRange.this.actionView.getPreferredHeight(), right - left, actionBottom);
                    }
                });
            }
            // All three extras exist only after setItemData has handled a discounted category.
            if (!(this.discountBackground == null || this.discountBadge == null || this.discountIcon == null)) {
                height = DisplayUtils.dpToPx(getContext(), 4.0f);
                width = (this.titleView.getTop() - getCategoryShadowPadding().bottom) - DisplayUtils.dpToPx(getContext(), 5.0f);
                int ktop = width - this.discountBackground.getMinimumHeight();

                // The background overhangs 4 dp on each side; its bottom is 5 dp above the title
                // less the shadow padding, e.g. title top 300, padding 10 and 5 dp = 15 px give
                // bottom 275 and top 275 minus its minimum height.
                this.discountBackground.setBounds(-height, ktop, getWidth() + height, width);

                // Centers the icon, a 3 dp gap and four 9 dp units: width 300, icon 40, 3 dp = 9
                // and 9 dp = 27 give (300 − (49 + 108)) / 2 = 71.
                width = ((getMeasuredWidth() - ((this.discountIcon.getIntrinsicWidth() + DisplayUtils.dpToPx(getContext(), 3.0f)) + (DisplayUtils.dpToPx(getContext(), 9.0f) * 4))) / 2) + 0;
                // Vertically centers the icon within the background height less 4 dp.
                ktop += (this.discountBackground.getIntrinsicHeight() - DisplayUtils.dpToPx(getContext(), 4.0f) - this.discountIcon.getIntrinsicHeight()) / 2;
                height = width + this.discountIcon.getIntrinsicWidth();
                bottom = this.discountIcon.getIntrinsicHeight() + ktop;

                this.discountIcon.setBounds(width, ktop, height, bottom);
                // The badge starts 3 dp right of the icon and ends at the cell's right edge.
                height += DisplayUtils.dpToPx(getContext(), 3.0f);
                // The badge top is the icon top plus the icon height, less 4 dp, half of 9 dp and
                // 2 px; its bottom is 9 dp below the icon top.
                top = ((this.discountIcon.getIntrinsicHeight() - DisplayUtils.dpToPx(getContext(), 4.0f)) - (DisplayUtils.dpToPx(getContext(), 9.0f) / 2)) + ktop - 2;
                bottom = ktop + DisplayUtils.dpToPx(getContext(), 9.0f);

                width = getWidth();

                this.discountBadge.setBounds(height, top, width, bottom);
            }
        }
    }

    /**
     * The cover width comes from a dimension resource when the width is unspecified, else from the
     * available width less shadow padding; the height is round(1.390625 × width), e.g. 128 gives
     * 178.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int coverHorzPadding = getCategoryShadowPadding().left + getCategoryShadowPadding().right;
        int coverVertPadding = getCategoryShadowPadding().top + getCategoryShadowPadding().bottom;

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = getResources().getDimensionPixelSize(DimenIds.general__shared__cover_grid_width);
        } else {
            widthSize = maxWidth - coverHorzPadding;
        }

        int heightSize = Math.round(1.390625f * widthSize);

        // The bounds include the padding, so the measured width returns to the full available
        // width and the height gains getBottomInset.
        getCoverDrawable().setBounds(0, 0, widthSize + coverHorzPadding, heightSize + coverVertPadding);
        maxWidth = getCoverDrawable().getBounds().width();
        heightSize = getCoverDrawable().getBounds().height() + getBottomInset();

        // Children get exact specs: full width, and the measured height less vertical padding.
        measureChildren(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize - coverVertPadding, MeasureSpec.EXACTLY));

        setMeasuredDimension(maxWidth, heightSize);
    }

    @Override
    public void setItemData(DbRecord item) {
        super.setItemData(item);
        boolean isDiscounting;

        if (isBookItem()) {
            BookItem book = getBook();
            ChapterPurchaseList list = book.getDiscountInfo();
            // A book counts as discounting if its discount end time is in the future or its
            // discount list reports loaded.
            isDiscounting = book.getDiscountEndTime() > System.currentTimeMillis() || (list != null && list.loaded);

            // The shared setting's value, read with true, must also allow it.
            if (isDiscounting && app.book.model.PageRange.getInstance().getSetting().getValue(true)) {
                this.actionView.setVisibility(View.VISIBLE);
                this.actionView.bind(book, new Runnable() {
                    @Override
                    public void run() {
                        // When run, the callback resets the action view and refreshes the status
                        // view.
                        PageRange.this.actionView.reset();
                        PageRange.this.statusView.refresh();
                    }
                });
            } else {
                this.actionView.reset();
                this.actionView.setVisibility(View.GONE);
            }

            // Books never show category extras.
            this.discountBackground = null;
            this.discountIcon = null;
            this.discountBadge = null;
        } else if (isBookCategory()) {
            this.actionView.reset();
            this.actionView.setVisibility(View.GONE);

            ShelfCategory bookCategory = getBookCategory();
            // A category counts as discounting when its latest time for the status view's key is
            // in the future.
            isDiscounting = bookCategory.latestTime(this.statusView.getKey()) > System.currentTimeMillis();

            if (isDiscounting && app.book.model.PageRange.getInstance().getSetting().getValue(true)) {
                if (this.discountBackground == null) {
                    this.discountBackground = getResources().getDrawable(DrawableIds.boohshelf__shelf_group_discount_bg);
                }
                try {
                    // The icon name is formatted from 10 minus the clamped value; a failed lookup,
                    // such as getDrawable on id 0 throwing NotFoundException, falls back to a
                    // fixed icon.
                    int factor = GridLayoutUtils.clampColumns(bookCategory.minOrder());
                    String idStr = String.format(Strings.unpack(""), 10 - factor);
                    int drawableResId = getResources().getIdentifier(idStr, Strings.unpack(""), getContext().getPackageName());
                    this.discountIcon = getResources().getDrawable(drawableResId);
                } catch (Exception e) {
                    this.discountIcon = getResources().getDrawable(DrawableIds.bookshelf__shelf_item_discount_50_percent_off);
                }

                // An existing badge is kept as is; only the icon was refreshed above.
                if (this.discountBadge != null) {
                    return;
                }

                this.discountBadge = new TextBadge(getContext());
                this.discountBadge.getPaint().setSubpixelText(true);
                this.discountBadge.getPaint().setTextSize(DisplayUtils.dpToPx(getContext(), 9.0f));
                // -1 is opaque white.
                this.discountBadge.getPaint().setColor(-1);
                this.discountBadge.getPaint().setAntiAlias(true);

                // 19 equals Gravity.CENTER_VERTICAL | Gravity.LEFT.
                this.discountBadge.setGravity(19);
                this.discountBadge.setText(Strings.unpackAlt(""));
            } else {
                // When the category is not discounting or the setting disallows it, all three
                // extras are dropped.
                this.discountBackground = null;
                this.discountIcon = null;
                this.discountBadge = null;
            }
        }
    }
}
