package app.audio.menu;

import app.reader.core.ui.ReaderFeature;

/**
 * Runnable that opens the audio book purchase controller as a popup through the reader feature of
 * the page's context.
 */
class ShowPurchasePageRunnable implements Runnable
{
	final AudioPlayerPage page;

	ShowPurchasePageRunnable(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.getContext().queryFeature(ReaderFeature.class).showPopupSmoothly(this.page.mAbkPurchaseController, null);
	}
}
