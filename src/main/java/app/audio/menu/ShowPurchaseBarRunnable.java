package app.audio.menu;

import android.view.View;

/**
 * Runnable that makes the page's purchase bar container visible when it runs.
 */
class ShowPurchaseBarRunnable implements Runnable
{
	final AudioPlayerPage page;

	ShowPurchaseBarRunnable(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.mPurchaseContainer.setVisibility(View.VISIBLE);
	}
}
