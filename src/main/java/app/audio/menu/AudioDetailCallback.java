/*
 * Receives the audio detail for a cloud chapter book once it loads, stores it on the player page
 * and refreshes the page header for that book.
 */
package app.audio.menu;

import app.pdf.core.callback.ResultCallback;
import app.book.model.CloudChapterBook;
import app.api.book.AudioDetail;

class AudioDetailCallback implements ResultCallback
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	AudioDetailCallback(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	public void onDetailLoaded(AudioDetail ad)
	{
		this.page.mAudioDetail = ad;
		this.page.updateHeader(this.book);
	}

	@Override
	public void run(Object arg0)
	{
		onDetailLoaded((AudioDetail)arg0);
	}
}
