package app.audio.menu;

import android.view.View;

class AudioPlayerPage$14 implements Runnable
{
	final AudioPlayerPage page;

	AudioPlayerPage$14(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.mPurchaseContainer.setVisibility(View.VISIBLE);
	}
}
