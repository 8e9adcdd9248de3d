/*
 * Reports the result of opening a chapter book for the audio player page. On failure it shows a
 * toast and detaches the page. On success it shows the current chapter's title and the serial
 * status with the chapter count, and updates the header. It then either hands a
 * PositionSyncCallback to the book's onChange once or runs that callback at once with false.
 */
package app.audio.menu;

import app.reader.res.AppResources.StringRes;
import app.pdf.core.callback.ResultCallback;
import app.book.model.ChapterEntry;
import app.book.model.CloudChapterBook;
import app.book.model.CloudChapterBook.SessionCallback;
import app.reader.ui.widget.ToastUtil;

class BookOpenCallback implements SessionCallback
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	BookOpenCallback(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	@Override
	public void onFailed()
	{
		ToastUtil.makeText(this.page.getContext(), StringRes.reading__shared__fail_to_open_book, 0).show();
		this.page.requestDetach();
	}

	@Override
	public void onSucceeded()
	{
		this.page.mTitleView.setText(((ChapterEntry)book.getChapters().get(this.page.getCurrentChapterIndex(this.book))).title);
		this.page.mSerialStatusView.setText(String.format(book.getSerialInfo().finished ? this.page.getString(StringRes.audio__audio_player_view__serial_status_complete) : this.page.getString(StringRes.audio__audio_player_view__serial_status_in_progress), book.getChapterCount()));
		this.page.updateHeader(book);
		ResultCallback callback = new PositionSyncCallback(this);
		// The reading position is synced only once; later calls start playback directly.
		if (!this.page.mIsReadingPositionSynced)
		{
			book.onChange(callback);
			// The flag is set as soon as onChange has been called, whether or not the callback has
			// run yet, so a later success takes the else branch.
			this.page.mIsReadingPositionSynced = true;
		}
		else
		{
			callback.run(Boolean.valueOf(false));
		}
		this.page.mContentView.scrollTo(0, 0);
	}
}
