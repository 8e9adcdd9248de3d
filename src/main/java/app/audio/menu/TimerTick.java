package app.audio.menu;

/**
 * Runnable that refreshes the page's timer text each time it runs.
 */
class TimerTick implements Runnable
{
	final AudioPlayerPage page;

	TimerTick(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.updateTimerText();
	}
}
