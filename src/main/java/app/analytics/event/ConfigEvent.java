/*
 * Turns a configuration event into JSON text with the event name, the timestamp and the config
 * string.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ConfigEvent extends BaseEvent {

	/**
	 * 專案相關設定資訊事件物件
	 */
	private static final long serialVersionUID = 1L;

	public String config;

	@Override
	public String toString() {

		JSONObject json = new JSONObject();

		try {
			json.put(Strings.decode(""), this.event);
			// putOpt writes nothing for a null value, so a missing timestamp or config just leaves
			// its key out, and any exception is dropped silently.
			json.putOpt(Strings.decode(""), this.timeStamp);
			json.putOpt(Strings.decode(""), this.config);
		} 
		catch (Exception e) {
		}

		return json.toString();

	}

}
