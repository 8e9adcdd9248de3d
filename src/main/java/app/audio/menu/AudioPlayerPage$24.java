package app.audio.menu;

import app.reader.core.ui.ReaderFeature;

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
		this.page.getContext().queryFeature(ReaderFeature.class).showPopupSmoothly(this.page.mAbkPurchaseController, null);
	}
}
