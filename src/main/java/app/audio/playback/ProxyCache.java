/*
 * Supplies the audio base URL and per-version item caching, bracketed by sessions.
 */
package app.audio.playback;

import app.reader.core.audio.model.PageItem;

public interface ProxyCache {
	void cacheItems(PageItem[] items, long version);
	String getBaseUrl();
	void beginSession();
	void endSession();
}
