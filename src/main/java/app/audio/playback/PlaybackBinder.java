/*
 * Plays page-linked audio items through one MediaPlayer and reports which item is sounding.
 * Callers register arrays of PageItem per integer group with addItemGroup, then play() picks the
 * first item that intersects a selection and startPlayback either prepares its source or reuses
 * the one already loaded. While the state is PREPARING or PLAYING, a main-looper handler polls the
 * player position, reports item changes to listeners, and moves on to the next item or ends the
 * group. Every state change goes through setState, which notifies listeners and starts or stops
 * that polling. Audio focus is requested before play and resume and abandoned on suspend and stop.
 */
package app.audio.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import app.reader.core.util.Strings;
import app.reader.core.audio.model.PageItem;
import app.pdf.layout.page.Position;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.Span;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class PlaybackBinder extends Binder implements PlaybackControl {

	/**
	 * Listener events are delivered while holding this object's lock, and in the order the
	 * listeners were added.
	 */
	public interface Callback {
		void onStateChanged(PlayState state);
		void onTrackChanged(Range range);
		void onGroupFinished(int group);
	}

	private static final SingletonHolder holder = new SingletonHolder();

	/**
	 * Replaces whatever instance the holder had; getInstance and the focus listener both go
	 * through the holder.
	 */
	public static void start(Context context) {
		holder.set(new PlaybackBinder(context));
	}

	public static PlaybackBinder getInstance() {
		return (PlaybackBinder) holder.get();
	}

	private final AudioManager audioManager;
	MediaPlayer player = null;
	private String currentUrl;
	private final String baseUrl;
	/**
	 * Groups are only valid for one dataVersion; addItemGroup drops them all when a different
	 * version arrives.
	 */
	private Map<Integer, PageItem[]> itemGroups;
	/**
	 * A value of -1 means no group is playing.
	 */
	private int currentKey = -1;
	private PlayState state = PlayState.IDLE;
	/**
	 * currentItem is the last item the polling reported; pendingItem is the item last passed to
	 * startPlayback, and matchesItem ignores items positioned before it.
	 */
	private PageItem currentItem, pendingItem;
	private boolean prepared; // the player's source is prepared: it may start and pause

	private LinkedList<Callback> listeners;

	private ProxyCache cache;

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				PlaybackBinder.getInstance().pausePlayback();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				PlaybackBinder.getInstance().resumePlayback();
			}

		}
	};

	/**
	 * Polling loop on the main looper, driven only by message 0, which setState posts and removes.
	 */
	class PlaybackHandler extends Handler {

		public PlaybackHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (isPlaying()) {
				if (player == null) {
					return;
				}

				int currentPosition = player.getCurrentPosition();
				// The player reports no progress yet, for example while preparing, so it checks
				// again in a second.
				if (currentPosition <= 0) {
					handler.sendEmptyMessageDelayed(0, 1000);
					return;
				}

				PageItem item = findItemAt(currentPosition);
				// No registered item covers the position, so it counts as the end of the current
				// item: pause with focus abandoned, then advance.
				if (item == null) {
					suspend();
					onTrackCompleted();

				} else {
					long interval = 1000;
					if (currentItem != item) {
						notifyTrackChanged(item.getPosition());
						currentItem = item;
					} else if (currentItem != null) {
						// It waits until the item's end, but never less than a second: end 12.5 s
						// at position 10000 ms gives 2500 ms, and at 12000 ms gives 1000.
						interval = Math.max(1000, Math.round(currentItem.getHeight() * 1000.0F) - player.getCurrentPosition());
					}
					handler.sendEmptyMessageDelayed(0, interval);
				}
			}
		}
	}

	PlaybackHandler handler;
	private long dataVersion = -1L;

	public PlaybackBinder(Context context) {
		audioManager = (AudioManager)context.getSystemService(Strings.decode(""));
		currentUrl = "";
		this.handler = new PlaybackHandler();
		itemGroups = new HashMap<Integer, PageItem[]>();
		listeners = new LinkedList<Callback>();
		cache = DownloadManager.getInstance();
		baseUrl = cache.getBaseUrl();
	}

	private String buildUrl(String relativeUrl) {
		return baseUrl + relativeUrl;
	}

	private void notifyGroupFinished(int group) {
		synchronized (this) {
			for (Callback callback : listeners) {
				callback.onGroupFinished(group);
			}
		}
	}

	private void pausePlayback() {
		if (isPlaying()) {
			setState(PlayState.PAUSE);
			if (prepared) { // a preparing player is not started: onPrepared leaves it paused
				player.pause();
			}
		}
	}

	private void resumePlayback() {
		if (state == PlayState.PAUSE && player != null) {
			if (prepared) {
				player.start();
			}
			setState(prepared ? PlayState.PLAYING : PlayState.PREPARING); // still preparing: onPrepared starts it
		}
	}

	/**
	 * Width and height of a PageItem act as start and end in seconds of its stretch of audio,
	 * found at the URL built from its label.
	 */
	private void startPlayback(final PageItem pageItem) {
		if (player == null) {
			player = new MediaPlayer();
		}
		pendingItem = pageItem;
		cache.beginSession();

		// the same source is only reused while it is playing or paused, once prepared
		if (!currentUrl.equals(pageItem.getLabel()) || (state != PlayState.PLAYING && state != PlayState.PAUSE) || !prepared) {
			// A new or unprepared source: prepared stays false until onPrepared, so pause and
			// resume only change the state meanwhile.
			player.reset();
			prepared = false;
			setState(PlayState.PREPARING);
			currentUrl = pageItem.getLabel();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer player) {
					handler.sendEmptyMessage(0);
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onTrackCompleted();
				}
			});
			try {
				player.setDataSource(buildUrl(pageItem.getLabel()));
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						prepared = true;
						if (state == PlayState.PREPARING) { // paused while it prepared: it stays paused
							setState(PlayState.PLAYING);
						}
						// Seeks to the item's start, e.g. width 3.2 gives 3200 ms.
						player.seekTo(Math.round(pageItem.getWidth() * 1000));
						if (state == PlayState.PLAYING) {
							player.start();
						}
					}
				});
				player.prepareAsync();
			} catch (Exception ex) {
				// the source could not be set: nothing plays
				setState(PlayState.IDLE);
			}
		} else if (state == PlayState.PLAYING) {
			// Same source already playing: only a seek is needed, and the seek-complete listener
			// wakes the polling to report the new item.
			player.seekTo(Math.round(pageItem.getWidth() * 1000));
		} else if (state == PlayState.PAUSE) {
			setState(PlayState.PLAYING);
			player.start();
			player.seekTo(Math.round(pageItem.getWidth() * 1000));
		}
	}

	/**
	 * setState(IDLE) comes before startPlayback, so the next item's source is always reset and
	 * prepared again, even when its label matches the current one.
	 */
	final void onTrackCompleted() {
		PageItem nextItem = findNextItem(currentItem);
		setState(PlayState.IDLE);
		if (nextItem != null) {
			startPlayback(nextItem);
		} else {
			notifyGroupFinished(currentKey);
		}
	}

	/**
	 * Repeated states are ignored, so listeners hear each change once.
	 */
	private void setState(PlayState newState) {
		if (newState == state) {
			return;
		}
		this.state = newState;
		notifyStateChanged(state);
		if (isPlaying()) {
			handler.sendEmptyMessage(0);
		} else {
			handler.removeMessages(0);
		}
	}

	/**
	 * Example: pos 4500 gives 4.5 s, which matches an item on the same label spanning 3.0 to 6.0
	 * s.
	 */
	private boolean matchesItem(PageItem item, int pos, String url) {
		float seconds = (float)pos / 1000f;
		if (pendingItem == null || !item.getPosition().isBefore((Position) pendingItem.getPosition())) {
			return item.getLabel().equals(url)
			&& seconds >= item.getWidth()
			&& seconds <= item.getHeight();
		}

		return false;
	}

	/**
	 * Searches every group, not only currentKey, and returns the first match found.
	 */
	private PageItem findItemAt(int pos) {
		String url = currentUrl;
		Collection<PageItem[]> itemArrays = itemGroups.values();

		for (PageItem[] items : itemArrays) {
			for (PageItem item : items) {
				if (matchesItem(item, pos, url)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first item in the current group whose position follows the given one, or null
	 * with no current item or group.
	 */
	private PageItem findNextItem(PageItem item) {
		if (item == null || currentKey < 0) {
			return null;
		}
		PageItem[] items = itemGroups.get(currentKey);
		if (items == null) {
			return null;
		}
		for (PageItem i : items) {
			if (i.getPosition().follows(item.getPosition())) {
				return i;
			}
		}
		return null;
	}

	private void notifyStateChanged(PlayState newState) {
		synchronized (this) {
			for (Callback callback : listeners) {
				callback.onStateChanged(newState);
			}
		}
	}

	private void notifyTrackChanged(Range range) {
		synchronized (this) {
			for (Callback callback : listeners) {
				callback.onTrackChanged(range);
			}
		}
	}

	/**
	 * Groups are tried in the given order, and within one the first item intersecting the
	 * selection wins; no match stops playback and clears the tracking fields.
	 */
	public void play(Span selection, Integer[] groups) {
		if (groups == null || selection == null || selection.isInverted()) {
			return;
		}
		int foundKey = -1;
		PageItem item = null;

		for (Integer key : groups) {
			PageItem[] items = itemGroups.get(key);
			if (items != null && items.length != 0) {
				for (int i = 0; i < items.length; i++) {
					if (items[i].getPosition().intersect(selection)) {
						item = items[i];
						foundKey = key;
						break;
					}
				}
				if (item != null) {
					break;
				}
			}
		}
		if (item != null) {
			// When focus is denied, nothing changes, including currentKey.
			if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				startPlayback(item);
				currentKey = foundKey;
			}
		} else {
			// The player is stopped but kept, so a later startPlayback resets and reuses it.
			if (player != null) {
				player.stop();
			}
			currentItem = null;
			currentUrl = "";
			pendingItem = null;
			currentKey = -1;
			setState(PlayState.IDLE);
		}
	}

	public void addListener(Callback listener) {
		synchronized (this) {
			listeners.add(listener);
		}
	}

	/**
	 * A known key is ignored even with different items, and only new groups are passed to the
	 * cache.
	 */
	public void addItemGroup(PageItem[] items, Integer key, long version) {
		if (items == null || items.length <= 0) {
			return;
		}
		if (dataVersion != version) {
			itemGroups.clear();
			dataVersion = version;
		}
		if (itemGroups.containsKey(key)) {
			return;
		}
		cache.cacheItems(items, version);
		itemGroups.put(key, items);
	}

	public void removeListener(Callback listener) {
		synchronized (this) {
			for (Callback callback : listeners) {
				// Matches by identity and removes at most one entry.
				if (callback == listener) {
					listeners.remove(listener);
					break;
				}
			}
		}
	}

	/**
	 * PREPARING counts as playing, so polling and pausing apply while the source loads.
	 */
	public boolean isPlaying() {
		return state == PlayState.PREPARING || state == PlayState.PLAYING;
	}

	public void suspend() {
		audioManager.abandonAudioFocus(focusListener);
		pausePlayback();
	}

	public void resume() {
		int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			resumePlayback();
		}
	}

	public Range getCurrentTrack() {
		if (currentItem == null || player == null)
			return null;

		// An item is reported only while paused or playing; IDLE yields null.
		if (state == PlayState.PAUSE || isPlaying())
			return currentItem.getPosition();
		return null;
	}

	public void stop() {
		audioManager.abandonAudioFocus(focusListener);
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		// With the version at -1, the next addItemGroup clears the already empty map again unless
		// it also passes -1.
		dataVersion = -1;
		currentItem = null;
		currentUrl = "";
		itemGroups.clear();
		currentKey = -1;
		pendingItem = null;
		// Listeners hear IDLE before the list is emptied below.
		setState(PlayState.IDLE);
		listeners.clear();
		cache.endSession();
	}
}
