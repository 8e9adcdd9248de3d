package app.audio.menu;

import app.books.core.sys.LoadCallback;
import app.books.reader.common.EventReporter;
import app.books.reader.util.Strings;

class AudioPlayerPage$18$1 implements LoadCallback
{
	final AudioPlayerPage$18 parent;

	AudioPlayerPage$18$1(AudioPlayerPage$18 parent)
	{
		this.parent = parent;
	}

	public void onPositionSynced(Boolean success)
	{
		this.parent.page.mIsReadingPositionChanged = success;
		EventReporter.getInstance().logEvent(Strings.decodeString(""), Strings.decodeKey(""));
		this.parent.page.mPlayer.play(this.parent.book);
	}

	@Override
	public void run(Object arg0)
	{
		onPositionSynced((Boolean)arg0);
	}
}
