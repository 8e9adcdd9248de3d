/*
 * Draws the player header background without any cover art. It fills the player area down to the
 * middle of the seek bar with a fixed colour and paints white below that line. It then lays the
 * cover shadow over the upper part.
 */
package app.audio.menu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.reader.res.AppResources.DrawableIds;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;

class HeaderBackgroundDrawable extends Drawable
{
	final AudioPlayerPage page;

	HeaderBackgroundDrawable(AudioPlayerPage page)
	{
		super();
		this.page = page;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Rects come from a shared pool and must be released at the end of draw, or the pool is
		// drained.
		Rect bgRect = Rect.class.cast(DisplayUtils.rectPool.obtain());
		// The bottom edge is the seek bar's vertical midpoint. For example, a seek bar with bottom
		// 500 and height 40 gives 480.
		bgRect.set(this.page.mPlayerView.getLeft(), this.page.mPlayerView.getTop(), this.page.mPlayerView.getRight(), this.page.mSeekerView.getBottom() - this.page.mSeekerView.getHeight() / 2);
		Paint pnt = new Paint();
		pnt.setColor(Color.parseColor(Strings.decodeString("")));
		canvas.drawRect(bgRect, pnt);
		pnt.setColor(Color.WHITE);
		// White fills from that same midpoint down to the player's bottom, so the two fills meet
		// with no gap.
		canvas.drawRect(this.page.mPlayerView.getLeft(), this.page.mSeekerView.getBottom() - this.page.mSeekerView.getHeight() / 2, this.page.mPlayerView.getRight(), this.page.mPlayerView.getBottom(), pnt);
		Drawable shadow = this.page.getDrawable(DrawableIds.audio__audio_player_view__cover_shadow);
		// The shadow takes the coloured band's bounds, so it covers only the upper region.
		shadow.setBounds(bgRect);
		shadow.draw(canvas);
		DisplayUtils.rectPool.release(bgRect);
	}

	@Override
	public int getOpacity()
	{
		// 0 is PixelFormat.UNKNOWN, so no opacity is promised.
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
