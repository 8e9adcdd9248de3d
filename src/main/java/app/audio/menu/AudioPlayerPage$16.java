package app.audio.menu;

import app.books.core.sys.LoadCallback;
import app.book.model.CloudChapterBook;
import app.api.book.AudioDetail;

class AudioPlayerPage$16 implements LoadCallback
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	AudioPlayerPage$16(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	public void onDetailLoaded(AudioDetail ad)
	{
		this.page.mAudioDetail = ad;
		this.page.bindBook(this.book);
	}

	@Override
	public void run(Object arg0)
	{
		onDetailLoaded((AudioDetail)arg0);
	}
}
