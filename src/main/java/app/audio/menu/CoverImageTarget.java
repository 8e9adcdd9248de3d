/*
 * Glide target for the player's cover image. On success it shows the cover and rebuilds the player
 * background from it. On failure it shows the supplied fallback drawable over the flat header
 * background.
 */
package app.audio.menu;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

class CoverImageTarget extends SimpleTarget
{
	final AudioPlayerPage page;

	CoverImageTarget(AudioPlayerPage page)
	{
		super();
		this.page = page;
	}

	public void applyCoverDrawable(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> ani)
	{
		this.page.mCoverView.setImageDrawable(drawable);
		// Recycling and clearing the cached blur makes PlayerBackgroundDrawable create a fresh
		// blur from the new cover on its next draw.
		if (this.page.mBlurBitmap != null)
		{
			this.page.mBlurBitmap.recycle();
			this.page.mBlurBitmap = null;
		}
		this.page.mPlayerView.setBackground(this.page.createPlayerBackground());
	}

	@Override
	public void onLoadFailed(Exception e, Drawable drawable)
	{
		// The drawable passed in on failure may be null.
		this.page.mCoverView.setImageDrawable(drawable);
		this.page.mPlayerView.setBackground(this.page.createHeaderBackground());
	}

	@Override
	public void onResourceReady(Object res, GlideAnimation ani)
	{
		applyCoverDrawable((GlideDrawable)res, (GlideAnimation<? super GlideDrawable>)ani);
	}
}
