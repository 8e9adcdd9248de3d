/*
 * Android service whose binding returns the binder instance stored by PlaybackBinder.start.
 */
package app.audio.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlaybackService extends Service {
	public PlaybackService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return PlaybackBinder.getInstance();
	}
}
