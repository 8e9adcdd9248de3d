package app.audio.menu;

import app.books.reader.PopupFeature;

class AudioPlayerPage$24 implements Runnable
{
	final AudioPlayerPage page;

	AudioPlayerPage$24(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.getContext().queryFeature(PopupFeature.class).pushPopupPageSmoothly(this.page.mAbkPurchaseController, null);
	}
}
