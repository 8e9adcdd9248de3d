package app.audio.menu;

class AudioPlayerPage$11 implements Runnable
{
	final AudioPlayerPage page;

	AudioPlayerPage$11(AudioPlayerPage page)
	{
		this.page = page;
	}

	@Override
	public void run()
	{
		this.page.updateTimerText();
	}
}
