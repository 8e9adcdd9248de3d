/*
 * Draws a book cover tile in layers: the superclass shadow, the loaded cover image inset by the
 * frame's padding, the frame, and optional badges in the bottom-right and top-right corners. Each
 * bind method resets any fade and reuses one title drawable as the loading placeholder. It then
 * asks the cover manager to load into the cover image, whose invalidations and scheduled runnables
 * go through the callback. startFadeIn stores a target rectangle, and later draws move and shrink
 * the tile toward it. Alpha set here is pushed to the child drawables.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import app.reader.common.util.UiThread;
import app.core.ui.scroll.DisplayUtils;
import app.book.model.BookItem;
import app.book.model.BookType;
import app.cloud.books.BookNote;
import app.api.book.BookInfo;

public class PageObject extends ShadowDrawable {

	/**
	 * Shared by all instances and overwritten on each draw before use, so drawing must stay on one
	 * thread.
	 */
	private static final Rect sTempRect = new Rect();

	/**
	 * Copied from the frame drawable, or empty without a frame; the cover and badges are inset by
	 * it.
	 */
	private final Rect padding = new Rect();
	private final boolean showTitle;
	private final Drawable frameDrawable;
	private final UrlDrawable coverImage;

	private PageDrawableBase titleDrawable = null;
	private Drawable frontDrawable = null;
	private Drawable backDrawable = null;

	private int alpha = 0xFF;

	private final Transformation transformation = new Transformation();
	private final Rect targetRect = new Rect();
	private AlphaAnimation fadeAnimation = null;
	private float animationProgress = 0;

	/**
	 * Routes cover image invalidation to this drawable and runs its scheduled frames on the UI
	 * thread, turning the absolute uptime into a delay.
	 */
	private final Callback callback = new Callback() {

		@Override
		public void invalidateDrawable(Drawable who) {
			invalidateSelf();
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			UiThread.postDelayed(what, when - android.os.SystemClock.uptimeMillis());
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			UiThread.removeCallbacks(what);
		}
	};

	public PageObject(Context context, int frame) {
		this(context, frame, true);
	}

	public PageObject(Context context, int frame, boolean showTitle) {
		super(context, false);
		this.showTitle = showTitle;

		// A frame resource id of 0 means no frame.
		if (frame != 0) {
			frameDrawable = ResourceDrawables.getDrawable(context, frame);
		} else {
			frameDrawable = null;
		}
		if (frameDrawable != null) {
			frameDrawable.getPadding(padding);
		} else {
			padding.setEmpty();
		}

		coverImage = new UrlDrawable(this.context);
		coverImage.setScaleType(ScaleType.SCALE_FILL);
		coverImage.setCallback(callback);
	}

	private PageDrawableBase createTitleDrawable(BookType bookType, String bookName) {
		// One title drawable is reused across binds; only its type, name and title visibility
		// change.
		if (titleDrawable == null) {
			titleDrawable = new PageDrawableBase(getHostContext());
		}
		titleDrawable.setBookType(bookType);
		titleDrawable.setBookName(bookName);// 图书名称
		titleDrawable.setShowTitle(showTitle);
		return titleDrawable;
	}

	private void loadFrontCover(BookItem bookItem) {
		frontDrawable = BookCoverManager.getInstance(context).getBookCoverDrawable(bookItem);
		if (frontDrawable != null) {
			// A newly loaded badge takes the current alpha so it matches the rest of the tile.
			frontDrawable.setAlpha(alpha);
		}
	}

	private void loadBackCover(BookItem bookItem) {
		backDrawable = BookCoverManager.getInstance(context).getCoverDrawable(bookItem);
		if (backDrawable != null) {
			backDrawable.setAlpha(alpha);
		}
	}

	public Context getHostContext() {
		return context;
	}

	/**
	 * Only prepares the animation: its start time is set by the next draw, and fill-after keeps
	 * the final alpha once it ends.
	 */
	public void startFadeIn(Rect rect, long duration) {
		targetRect.set(rect);
		fadeAnimation = new AlphaAnimation(0.1f, 1.0f);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setFillEnabled(true);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		invalidateSelf();
	}

	public void bindBookInfo(BookNote note) {
		// Clears any fade so the next draw uses the plain bounds.
		fadeAnimation = null;
		animationProgress = 0;
		setAnimating(false);

		titleDrawable = createTitleDrawable(BookType.fromString(note.getBookFormat()), note.getBookName());
		titleDrawable.setAlpha(alpha);
		BookCoverManager.getInstance(context)
				.createCoverLoader()
				.setOnlineCoverUrl(note.getBookCoverUrl())
				.setPlaceholder(titleDrawable)
				.setBitmapProvider(new BitmapProvider(context))
				.loadInto(coverImage);

		invalidateSelf();
	}

	public void bindCover(BookItem bookItem, boolean loadCover) {
		fadeAnimation = null;
		animationProgress = 0;
		setAnimating(false);

		titleDrawable = createTitleDrawable(bookItem.getBookType(), bookItem.getBookName());// 书名
		titleDrawable.setAlpha(alpha);
		if (loadCover) {
			loadFrontCover(bookItem);
			loadBackCover(bookItem);
		}

		// 加载封面
		BookCoverManager.getInstance(context)
				.createCoverLoader()
				.setBook(bookItem)
				.setPlaceholder(titleDrawable)
				.setBitmapProvider(new BitmapProvider(context))
				.loadInto(coverImage);

		invalidateSelf();
	}

	public void bindBookItem(BookInfo book) {
		fadeAnimation = null;
		animationProgress = 0;
		setAnimating(false);

		// Always uses the EPUB type for the placeholder title.
		titleDrawable = createTitleDrawable(BookType.EPUB, book.getTitle());
		titleDrawable.setAlpha(alpha);
		BookCoverManager.getInstance(context)
				.createCoverLoader()
				.setOnlineCoverUrl(book.getCoverUri())
				.setPlaceholder(titleDrawable)
				.setBitmapProvider(new BitmapProvider(context))
				.loadInto(coverImage);

		invalidateSelf();
	}

	public boolean hasFrame() {
		return frameDrawable != null;
	}

	/**
	 * True whenever a fade exists, including after it has ended, until a bind clears it.
	 */
	public boolean isAnimating() {
		return this.fadeAnimation != null;
	}

	public boolean isCoverLoaded() {
		return coverImage.isLoaded();
	}

	@Override
	public void draw(Canvas canvas) {
		// 阴影
		super.draw(canvas);
		canvas.save();
		long time = AnimationUtils.currentAnimationTimeMillis();
		// 动画
		if (fadeAnimation != null && !fadeAnimation.hasEnded()) {
			// While the fade runs, its start time is fixed on the first frame, its alpha becomes
			// the progress, and invalidateSelf requests the next frame. After it ends, the last
			// progress stays in use.
			if (!fadeAnimation.hasStarted()) {
				fadeAnimation.setStartTime(time);
			}
			fadeAnimation.getTransformation(time, transformation);
			animationProgress = transformation.getAlpha();
			setAnimating(true);
			invalidateSelf();
		}

		Rect tempRect = (Rect) DisplayUtils.rectPool.acquire();
		tempRect.set(this.getBounds());
		if (animationProgress != 0.0f) {
			// Integer centre of the padded inner area, since the sum is divided as an int.
			float position1 = (getBounds().left + padding.left + getBounds().right - padding.right) / 2;
			float position2 = (getBounds().top + padding.top + getBounds().bottom - padding.bottom) / 2;
			// Moves the centre linearly with progress: at 0.1 the expression gives position1, and
			// at 1.0 it gives the target's centre x.
			float x = (position1 * 10.0f + (targetRect.centerX() - position1) * animationProgress * 10.0f - targetRect.centerX()) / 9f;
			// Keeps y on the straight line through the tile's centre (position1, position2) and
			// the target's centre. So x = position1 gives position2, and x = target centre x gives
			// the target's centre y.
			float y = ((position1 - x) * targetRect.centerY() + position2 * (x - targetRect.centerX())) / (float) (position1 - targetRect.centerX());
			// Shrinks with progress: 0.1 gives (-0.579 + 9.579) / 9 = 1.0, and 1.0 gives about
			// 3.789 / 9 ≈ 0.42.
			float scale = (-5.7894735f * animationProgress + 10.0f - 0.42105263f) / 9f;
			canvas.scale(scale, scale, x, y);
			RectF rectf = (RectF) DisplayUtils.rectFPool.acquire();
			// Gives the tile the target's size around the moving centre, widened by the frame
			// padding, and rounds it into tempRect.
			rectf.set(x - targetRect.width() / 2 - padding.left, y - targetRect.height() / 2 - padding.top,
					x + targetRect.width() / 2 + padding.right, y + targetRect.height() / 2 + padding.bottom
			);
			rectf.round(tempRect);
			DisplayUtils.rectFPool.release(rectf);
		}
		// The cover and badges use the padded inner rectangle; the frame covers the full one.
		sTempRect.set(tempRect.left + padding.left, tempRect.top + padding.top, tempRect.right - padding.right,
				tempRect.bottom - padding.bottom
		);
		// 封面
		coverImage.setBounds(sTempRect);
		coverImage.draw(canvas);

		if (frameDrawable != null) {
			frameDrawable.setBounds(tempRect);
			frameDrawable.draw(canvas);
		}
		// 右下角
		if (backDrawable != null) {
			// Shifts the back badge up and left by 4 and 5 dp; restore keeps that shift from
			// reaching the front badge.
			canvas.save();
			canvas.translate(-DisplayUtils.dip2px(getHostContext(), 4), -DisplayUtils
							.dip2px(getHostContext(), 5)
			);
			DisplayUtils.drawWithGravity(canvas, backDrawable, sTempRect, Gravity.BOTTOM | Gravity.RIGHT);
			canvas.restore();
		}
		// 右上角
		if (frontDrawable != null) {
			DisplayUtils.drawWithGravity(canvas, frontDrawable, sTempRect, Gravity.RIGHT | Gravity.TOP);
		}

		// Both pooled rectangles are returned by the end of each draw.
		DisplayUtils.rectPool.release(tempRect);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public boolean getPadding(Rect outPadding) {
		outPadding.set(padding);
		// True when any side of the padding is non-zero.
		return (padding.left | padding.top | padding.right | padding.bottom) != 0;
	}

	@Override
	public void setAlpha(int alpha) {
		// Propagates only on change, to the cover, badges and title, then redraws.
		if (this.alpha != alpha) {
			this.alpha = alpha;
			coverImage.setAlpha(this.alpha);
			if (frontDrawable != null) {
				frontDrawable.setAlpha(this.alpha);
			}
			if (backDrawable != null) {
				backDrawable.setAlpha(this.alpha);
			}
			if (titleDrawable != null) {
				titleDrawable.setAlpha(this.alpha);
			}

			invalidateSelf();
		}
	}

	/**
	 * Colour filters are ignored.
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
