/*
 * Renders one bookshelf row in list form: a cover drawable at the left, a title with an optional
 * progress line and subtitle beside it, and at most one of a discount button or a new-chapter
 * badge at the right. setItemData decides from the record which of these are visible and what they
 * say. onMeasure sets the cover drawable's bounds and measures the children, and onLayout stacks
 * the visible text views, centred vertically, and pins the button or badge to the right edge. The
 * padding rects for the cover and the category shadow are computed once and cached in static
 * fields shared by every instance. The drag, bounds and centre queries reuse per-instance objects
 * mapped to screen coordinates.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.book.ChapterPurchaseList;
import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.reader.ui.widget.PageObject;
import app.reader.ui.widget.ResourceDrawables;
import app.reader.ui.widget.TimeFormatter;
import app.reader.res.AppResources;
import app.reader.core.util.Strings;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.util.UiThread;

public class BookshelfListItemView extends BookItemBase {

	/**
	 * Holds the line chosen by setItemData (latest chapter id, added time, author line or a
	 * category's title list); it is GONE when that text is empty, and onLayout then drops its
	 * height from the stack.
	 */
	private final TextView progressView;
	/**
	 * Shows the new-chapter count; setItemData makes it visible only outside edit mode, with the
	 * discount button hidden and a positive count.
	 */
	private final TextView badgeView;
	private final TextView discountButton;
	/**
	 * 20dp in pixels; used as the selection icon's offset from the right edge and as the right
	 * limit of the progress and subtitle lines.
	 */
	private final int rightMargin;

	public BookshelfListItemView( Context context ) {
		this( context, null );
	}

	public BookshelfListItemView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		rightMargin = DisplayUtils.dipToPx( context, 20 );
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the title takes its text width and
		// onLayout places it by its measured width.
		titleView.getLayoutParams().width = -2;
		progressView = new TextView( context );
		progressView.setSingleLine();
		progressView.setEllipsize( TextUtils.TruncateAt.END );
		progressView.setTextColor( Color.parseColor( Strings.text( "" ) ) );
		progressView.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( AppResources.DimenIds.general__shared__bookshelf_list_item_progress_size ) );
		addView( progressView );

		badgeView = new TextView( context );
		badgeView.setTextColor( 0xfff5493c );
		badgeView.setSingleLine();
		badgeView.setTextSize( 10 );
		badgeView.setBackgroundResource( AppResources.DrawableIds.general__shared__message_list_bubble );
		int padding = DisplayUtils.dipToPx( context, 6 );
		// Horizontal padding is 6dp converted to pixels, while the vertical 3 is raw pixels.
		badgeView.setPadding( padding, 3, padding, 3 );
		badgeView.setVisibility( View.GONE );
		addView( badgeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

		discountButton = new TextView( context );
		discountButton.setSingleLine();
		discountButton.setTextSize( 11 );
		discountButton.setGravity( Gravity.CENTER );
		// Fixed 56x25dp; onMeasure reads this layout width as the space to reserve on the right
		// even when the button is hidden.
		int width = DisplayUtils.dipToPx( context, 56 );
		int height = DisplayUtils.dipToPx( context, 25 );
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( width, height );
		discountButton.setVisibility( View.GONE );
		addView( discountButton, lp );
		discountButton.setOnClickListener( clickListener );
	}

	// drawable padding
	private static Rect coverPadding;

	/**
	 * Filled from the cover drawable on the first call only and stored statically, so all rows
	 * share one Rect and any change to it affects every row.
	 */
	@Override
	protected Rect getCoverPadding() {
		if ( coverPadding == null ) {
			coverPadding = new Rect();
			getCoverDrawable().getPadding( coverPadding );
		}
		return coverPadding;
	}

	// selection box
	@Override
	protected void drawSelectionBox( Canvas canvas, Rect coverPadding ) {
		Drawable icon = getSelectedCountInEditMode() > 0 ? checkedIcon : uncheckedIcon;
		// Right-aligned and vertically centred, e.g. right 1080, margin 60px, height 200, icon
		// 48px high gives x 1020, y 76.
		int x = getRight() - rightMargin;
		int y = getMeasuredHeight() / 2 - icon.getIntrinsicHeight() / 2;
		icon.setBounds( x, y, x + icon.getIntrinsicWidth(), y + icon.getIntrinsicHeight() );
		icon.draw( canvas );
	}

	private static Rect categoryShadowPadding;

	/**
	 * Cached statically like the cover padding; if the shadow drawable cannot be loaded the Rect
	 * stays all zero and is never filled later.
	 */
	@Override
	protected Rect getCategoryShadowPadding() {
		if ( categoryShadowPadding == null ) {
			categoryShadowPadding = new Rect();
			Drawable shadow = ResourceDrawables.getDrawable( getContext(), AppResources.DrawableIds.general__shared__book_list_category_shadow );
			if ( shadow != null )
				shadow.getPadding( categoryShadowPadding );
		}
		return categoryShadowPadding;
	}

	@Override
	protected boolean isSelectionEnabled() {
		return false;
	}

	@Override
	public void onRecycle() {
	}

	@Override
	protected PageObject getBookCoverDrawable() {
		// Created lazily with the list shadow resource; the callback lets the drawable's
		// invalidations reach this row.
		if ( bookCoverDrawable == null ) {
			bookCoverDrawable = new PageObject( getContext(), AppResources.DrawableIds.general__shared__book_list_shadow, false );
			bookCoverDrawable.setCallback( coverCallback );
		}
		return bookCoverDrawable;
	}

	@Override
	public RectF getDragBounds() {
		if ( dragBounds == null )
			dragBounds = new RectF();
		// The same RectF is refilled on every call, so a result kept by a caller changes on the
		// next call.
		dragBounds.set( 0, 0, getWidth(), getHeight() );
		DisplayUtils.mapRectToScreen( dragBounds, this );
		return dragBounds;
	}

	@Override
	public RectF getViewBounds() {
		if ( viewBounds == null )
			viewBounds = new RectF();
		// The pooled Rect is taken and released within this call; the result is the row narrowed
		// by the cover drawable's left and right padding.
		Rect coverPaddings = DisplayUtils.rectPool.obtain();
		getCoverDrawable().getPadding( coverPaddings );
		viewBounds.set( coverPaddings.left, 0, getWidth() - coverPaddings.right, getHeight() );
		DisplayUtils.mapRectToScreen( viewBounds, this );
		DisplayUtils.rectPool.release( coverPaddings );
		return viewBounds;
	}

	@Override
	public PointF getViewCenter() {
		if ( viewCenter == null )
			viewCenter = new PointF();
		viewCenter.set( getWidth() / 2f, getHeight() / 2f );
		DisplayUtils.mapPointToScreen( viewCenter, this );
		return viewCenter;
	}

	@Override
	protected void initTitleView() {
		titleView.setSingleLine();
		titleView.setEllipsize( TextUtils.TruncateAt.END );
		titleView.setTextColor( Color.parseColor( Strings.text( "" ) ) );
		titleView.setIncludeFontPadding( false );
		titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( AppResources.DimenIds.general__shared__bookshelf_list_item_title_size ) );
	}

	@Override
	protected void initSubtitleView() {
		subtitleView.setSingleLine();
		subtitleView.setEllipsize( TextUtils.TruncateAt.END );
		subtitleView.setTextColor( Color.parseColor( Strings.text( "" ) ) );
		subtitleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension( AppResources.DimenIds.general__shared__bookshelf_list_item_progress_size ) );

		// Starts hidden, yet onLayout in non-large mode still lays it out and adds its measured
		// height to the stack.
		subtitleView.setVisibility( GONE );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		// Layout mode 2 skips all child placement, leaving children where an earlier pass put
		// them.
		if ( layoutMode == 2 ) {
			return;
		}

		boolean largeMode = layoutMode == 1;
		// These are the cover drawable's bounds set in onMeasure, not its padding; the text starts
		// 17dp past their right edge.
		Rect coverPadding = getCoverDrawable().getBounds();
		final int verticalPadding = DisplayUtils.dipToPx( getContext(), largeMode ? 6 : 3 );

		// title and subtitle
		int height = titleView.getMeasuredHeight();
		// Sums the block height for vertical centring, e.g. title 40 plus progress 30 plus 6
		// padding in large mode gives 76, so in a 200px row y is 62.
		if ( progressView.getVisibility() == View.VISIBLE ) {
			height += progressView.getMeasuredHeight() + verticalPadding;
		}
		if ( !largeMode ) {
			height += subtitleView.getMeasuredHeight() + verticalPadding;
		}

		int contentHeight = bottom - top;
		final int rightPadding = this.rightMargin;
		int contentRight = right - rightPadding;

		int len = titleView.getMeasuredWidth();
		int titleHeight = titleView.getMeasuredHeight();
		final int textLeftPadding = DisplayUtils.dipToPx( getContext(), 17 );
		int x = coverPadding.right + textLeftPadding;
		int y = ( contentHeight - height ) / 2;
		titleView.layout( x, y, x + len, y + titleHeight );
		if ( progressView.getVisibility() == View.VISIBLE ) {
			progressView.layout( titleView.getLeft(), titleView.getBottom() + verticalPadding, contentRight, titleView.getBottom() + verticalPadding + progressView.getMeasuredHeight() );
		}
		// The subtitle goes below the progress line when that is visible, otherwise directly below
		// the title.
		int progressBottom = progressView.getVisibility() == View.VISIBLE ? progressView.getBottom() : titleView.getBottom();
		if ( !largeMode ) {
			subtitleView.layout( titleView.getLeft(), progressBottom + verticalPadding, contentRight, progressBottom + verticalPadding + subtitleView.getMeasuredHeight() );
		}

		// Both the button and the badge sit flush at the right and are centred vertically;
		// setItemData never leaves both visible.
		if ( discountButton.getVisibility() == View.VISIBLE ) {
			len = discountButton.getMeasuredWidth();
			height = discountButton.getMeasuredHeight();
			x = right - len;
			y = ( contentHeight - height ) / 2;
			discountButton.layout( x, y, x + len, y + height );
		}
		if ( badgeView.getVisibility() == View.VISIBLE ) {
			len = badgeView.getMeasuredWidth();
			height = badgeView.getMeasuredHeight();
			x = right - len;
			y = ( contentHeight - height ) / 2;
			badgeView.layout( x, y, x + len, y + height );
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int width = MeasureSpec.getSize( widthMeasureSpec );
		// The row height comes from a dimension resource; heightMeasureSpec is ignored.
		int height = getResources().getDimensionPixelSize( AppResources.DimenIds.general__shared__bookshelf_list_item_height );

		int widthNoPadding, heightNoPadding;

		widthNoPadding = getCategoryShadowPadding().left + getCategoryShadowPadding().right;
		heightNoPadding = getCategoryShadowPadding().top + getCategoryShadowPadding().bottom;

		int coverWidth = getResources().getDimensionPixelSize( AppResources.DimenIds.general__shared__bookshelf_cover_list_width );
		// The cover height is the width times a fixed ratio, rounded: a width of 100px gives
		// round(137.687) = 138.
		int coverHeight = Math.round( coverWidth * 1.3768737f );

		int top = height / 2 - coverHeight / 2;
		// Centres the cover vertically and widens the bounds by the shadow padding, e.g. height
		// 200 and cover 138 give top 31.
		getCoverDrawable().setBounds( 0, top, coverWidth + widthNoPadding, top + coverHeight + heightNoPadding );

		// What remains is the width left for the text beside the cover.
		width -= coverWidth + widthNoPadding;

		// leave room on the right for the discount button or the badge, whichever is wider
		int discountWidth = discountButton.getLayoutParams().width;
		// The badge is measured unconstrained to get its natural width, and the wider of it and
		// the button is reserved.
		boolean showDiscount = badgeView.getVisibility() == View.VISIBLE;
		if (showDiscount) {
			badgeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			discountWidth = Math.max(discountWidth, badgeView.getMeasuredWidth() );
		}

		final int rightPadding = DisplayUtils.dipToPx( getContext(), 32 );
		// Child width is the text area minus a 32dp gap and the reserved right-hand width.
		int childWidth = width - rightPadding - discountWidth;
		measureChildren( MeasureSpec.makeMeasureSpec( MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY ), MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
		// Adds the cover width back so the row reports the full width it was given.
		setMeasuredDimension( width + coverWidth + widthNoPadding, height );
	}

	@Override
	public void setItemData( DbRecord record ) {
		super.setItemData( record );
		// Read after super.setItemData has applied the record, so it reflects the new item.
		int newRecordCount = newChapterCount;
		String text = "";
		if ( isBookItem() ) {
			BookItem bookItem = (BookItem) record;
			ChapterPurchaseList discountData = bookItem.getDiscountInfo();
			// A discount shows when its end time is still in the future or when the discount data
			// is flagged loaded, and only outside edit mode and when the policy allows it.
			boolean condition = bookItem.getDiscountEndTime() > System.currentTimeMillis() || ( discountData != null && discountData.loaded );
			if ( !isEditMode() && condition && PageRange.getInstance().getPolicy().allows( true ) ) {
				discountButton.setVisibility( View.VISIBLE );
				// The loaded flag is reset at once, so the grey, non-clickable "purchased" label
				// shows for one bind; five seconds later statusView is refreshed.
				if ( discountData.loaded ) {
					discountData.loaded = false;
					discountButton.setClickable( false );
					discountButton.setTextColor( 0xff999999 );
					discountButton.setBackground( null );
					discountButton.setText( AppResources.StringRes.bookshelf__list_item__purchased );
					UiThread.postDelayed( new Runnable() {
						@Override
						public void run() {
							statusView.refresh();
						}
					}, 1000 * 5 );
				} else {
					discountButton.setClickable( true );
					// The maximum discount passes through clampColumns before it is formatted into
					// the label.
					int discount = GridLayoutUtils.clampColumns( discountData.getMaxDiscount() );
					String formatedDiscount = getContext().getString( AppResources.StringRes.bookshelf__list_item__discount, discount );
					discountButton.setTextColor( 0xffffffff );
					discountButton.setBackgroundResource( AppResources.DrawableIds.bookshelf__discount_view__button_bg );
					discountButton.setText( formatedDiscount );
				}
			} else {
				discountButton.setVisibility( View.GONE );
			}

			// With new chapters the line names the last cloud id, or the added time when there are
			// none; otherwise it shows the author line.
			if ( bookItem.hasChapters() && bookItem.hasNewChapters() ) {
				String[] cloudIds = (( AbstractBookState) bookItem).getChapterCloudIds();
				if ( cloudIds.length > 0 ) {
					text = String.format( getResources().getString( AppResources.StringRes.bookshelf__list_item__new_chapter ), cloudIds[cloudIds.length - 1] );
				} else {
					text = String.format( getResources().getString( AppResources.StringRes.bookshelf__list_item__added_time ), TimeFormatter.format( getContext(), bookItem.getAddedTime() ) );
				}
			} else {
				text = bookItem.getAuthorLine();
			}
		} else if ( isBookCategory() ) {
			ShelfCategory category = (ShelfCategory) record;
			StringBuilder sb = new StringBuilder();
			// Concatenates each book's title in title marks, skipping read-only books while
			// showTitleMarks() is true.
			for ( BookItem book : category.getBooks() ) {
				if ( PageDrawableBase.showTitleMarks() && book.isReadOnly() )
					continue;
				sb.append( String.format( getResources().getString( AppResources.StringRes.general__shared__book_title_marks ), book.getTitle() ) );
			}
			text = sb.toString();
			// A category's discount button is never clickable; it only displays the rate from
			// category.minOrder().
			discountButton.setClickable( false );
			if ( !isEditMode() && category.latestTime( statusView.getKey() ) > System.currentTimeMillis() && PageRange.getInstance().getPolicy().allows( true ) ) {
				discountButton.setVisibility( View.VISIBLE );
				int discount = GridLayoutUtils.clampColumns( category.minOrder() );
				String formatedDiscount = getContext().getString( AppResources.StringRes.bookshelf__list_item__discount, discount );
				discountButton.setTextColor( 0xffffffff );
				discountButton.setBackgroundResource( AppResources.DrawableIds.bookshelf__discount_view__button_bg );
				discountButton.setText( formatedDiscount );
			} else {
				discountButton.setVisibility( View.GONE );
			}
		} else {
			discountButton.setVisibility( View.GONE );
		}

		if ( !TextUtils.isEmpty( text ) ) {
			progressView.setVisibility( View.VISIBLE );
			progressView.setText( text );
		} else {
			progressView.setVisibility( View.GONE );
		}

		// The badge yields to edit mode and to a visible discount button, and needs a positive
		// count.
		if ( isEditMode() || discountButton.getVisibility() == View.VISIBLE || newRecordCount <= 0 ) {
			badgeView.setVisibility( View.GONE );
		} else {
			badgeView.setVisibility( View.VISIBLE );
			String fmt = getResources().getString( AppResources.StringRes.bookshelf__shared__d_new_chapters );
			badgeView.setText( String.format( fmt, newRecordCount ) );
		}
	}
}
