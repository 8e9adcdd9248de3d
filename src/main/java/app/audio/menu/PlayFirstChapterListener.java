/*
 * Click listener that starts playback of the given book at chapter index 0.
 */
package app.audio.menu;

import android.view.View;

import app.book.model.CloudChapterBook;

class PlayFirstChapterListener implements View.OnClickListener
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	PlayFirstChapterListener(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	@Override
	public void onClick(View view)
	{
		this.page.playChapter(this.book, 0);
	}
}
