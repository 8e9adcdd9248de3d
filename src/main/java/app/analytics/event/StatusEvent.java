/*
 * Turns a status event into JSON text with the event name, the status string and the timestamp. A
 * failed put is logged and the partial object is returned.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class StatusEvent extends BaseEvent {

	/**
	 * 狀態事件類
	 */
	private static final long serialVersionUID = 1L;

	public String status;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), this.status);
			json.put(Strings.decode(""), this.timeStamp);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
