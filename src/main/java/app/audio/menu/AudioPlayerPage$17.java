package app.audio.menu;

import app.privacy.PrivacyManager2.PrivacyCallback;
import app.book.model.CloudChapterBook;

class AudioPlayerPage$17 implements PrivacyCallback
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	AudioPlayerPage$17(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	@Override
	public void onNo()
	{
		this.page.requestDetach();
	}

	@Override
	public void onOk()
	{
		this.page.startPurchase(this.book);
	}
}
