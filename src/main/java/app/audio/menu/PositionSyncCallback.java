/*
 * Runs after the reading position has been synced. It records the outcome on the page, logs an
 * analytics event and then starts the book playing.
 */
package app.audio.menu;

import app.pdf.core.callback.ResultCallback;
import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;

class PositionSyncCallback implements ResultCallback
{
	final BookOpenCallback parent;

	PositionSyncCallback(BookOpenCallback parent)
	{
		this.parent = parent;
	}

	public void onPositionSynced(Boolean success)
	{
		this.parent.page.mIsReadingPositionChanged = success;
		Analytics.getInstance().logEvent(Strings.decodeString(""), Strings.decodeKey(""));
		// Playback starts whether the sync succeeded or not.
		this.parent.page.mPlayer.playBook(this.parent.book);
	}

	@Override
	public void run(Object arg0)
	{
		onPositionSynced((Boolean)arg0);
	}
}
