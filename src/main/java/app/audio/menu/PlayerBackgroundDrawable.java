/*
 * Draws the player background from a blurred copy of the cover image and caches that blur on the
 * page. CoverImageTarget clears the cache when a new cover arrives, so the next draw rebuilds it.
 * Below the seek bar's midpoint the area is painted white, and a cover shadow is drawn over the
 * blurred band.
 */
package app.audio.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.duokan.kernel.DkUtils;

import app.reader.res.AppResources.DrawableIds;
import app.core.ui.scroll.DisplayUtils;

class PlayerBackgroundDrawable extends Drawable
{
	final AudioPlayerPage page;

	PlayerBackgroundDrawable(AudioPlayerPage page)
	{
		super();
		this.page = page;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bgRect = Rect.class.cast(DisplayUtils.rectPool.obtain());
		bgRect.set(this.page.mPlayerView.getLeft(), this.page.mPlayerView.getTop(), this.page.mPlayerView.getRight(), this.page.mSeekerView.getBottom() - this.page.mSeekerView.getHeight() / 2);
		// The blur is built only once and then reused. Because it is a snapshot of the cover view,
		// that view must already be laid out with a nonzero size, since createBitmap rejects a
		// width or height of 0.
		if (this.page.mBlurBitmap == null)
		{
			this.page.mBlurBitmap = Bitmap.createBitmap(this.page.mCoverView.getWidth(), this.page.mCoverView.getHeight(), Bitmap.Config.ARGB_8888);
			// Rendering the view, instead of loading the image again, captures the cover exactly
			// as it is currently shown.
			this.page.mCoverView.draw(new Canvas(this.page.mBlurBitmap));
			DkUtils.blurBitmap(this.page.mBlurBitmap, 60);
		}
		Rect blurBitmapRect = Rect.class.cast(DisplayUtils.rectPool.obtain());
		// The source rect skips 10dp at the left and top edges of the blurred bitmap. That cropped
		// part is then stretched over the whole band.
		blurBitmapRect.set(DisplayUtils.dp(this.page.getContext(), 10.0f), DisplayUtils.dp(this.page.getContext(), 10.0f), this.page.mBlurBitmap.getWidth(), this.page.mBlurBitmap.getHeight());
		canvas.drawBitmap(this.page.mBlurBitmap, blurBitmapRect, bgRect, null);
		Paint pnt = new Paint();
		pnt.setColor(Color.WHITE);
		canvas.drawRect(this.page.mPlayerView.getLeft(), this.page.mSeekerView.getBottom() - this.page.mSeekerView.getHeight() / 2, this.page.mPlayerView.getRight(), this.page.mPlayerView.getBottom(), pnt);
		// blurBitmapRect is no longer used at this point, so it goes back to the pool before the
		// shadow is drawn. bgRect stays out until the shadow has used it.
		DisplayUtils.rectPool.release(blurBitmapRect);
		Drawable shadow = this.page.getDrawable(DrawableIds.audio__audio_player_view__cover_shadow);
		shadow.setBounds(bgRect);
		shadow.draw(canvas);
		DisplayUtils.rectPool.release(bgRect);
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
	}
}
