/*
 * Glide target for a track's artwork in the media session. It loads a bitmap into the track. On
 * failure it decodes a placeholder instead. Both paths then push the track's metadata, playback
 * state and active flag to the media session manager.
 */
package app.audio.menu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import app.reader.res.AppResources.DrawableIds;
import app.lib.core.media.session.TrackInfo;

class TrackArtworkTarget extends SimpleTarget
{
	final AudioPlayerPage page;
	final TrackInfo track;

	TrackArtworkTarget(AudioPlayerPage page, TrackInfo track)
	{
		super();
		this.page = page;
		this.track = track;
	}

	public void applyCover(Bitmap res, GlideAnimation<? super Bitmap> ani)
	{
		// The artwork is stored on the track first, so updateMetadata sends the loaded bitmap with
		// the rest of the metadata.
		this.track.artwork = res;
		// Without a session manager the artwork is kept on the track but nothing is published.
		if (this.page.mMediaSessionManager != null)
		{
			this.page.mMediaSessionManager.updateMetadata(this.track);
			this.page.mMediaSessionManager.setPlaybackState(3);
			this.page.mMediaSessionManager.setActive(true);
		}
	}

	@Override
	public void onLoadFailed(Exception e, Drawable drawable)
	{
		// On failure the drawable Glide supplies is ignored. The track always gets the bundled
		// placeholder bitmap, so the session never lacks artwork.
		this.track.artwork = BitmapFactory.decodeResource(this.page.getResources(), DrawableIds.audio__audio_background__placeholder);
		if (this.page.mMediaSessionManager != null)
		{
			this.page.mMediaSessionManager.updateMetadata(this.track);
			this.page.mMediaSessionManager.setPlaybackState(3);
			this.page.mMediaSessionManager.setActive(true);
		}
	}

	@Override
	public void onResourceReady(Object res, GlideAnimation ani)
	{
		applyCover((Bitmap)res, (GlideAnimation<? super Bitmap>)ani);
	}
}
