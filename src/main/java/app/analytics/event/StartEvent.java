/*
 * Turns an app-start event into JSON text with the event name, whether the start was cold, the
 * start time and the timestamp.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

// 開始用事件
public class StartEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;
	
	public boolean isStartedFromCold;
	public long startTime;

	/* 
	 * 返回開始用事件JSONObject的String形式，startTime為負時記為0
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), this.isStartedFromCold);
			// Negative start times are clamped; for example, -15 becomes 0 while 250 stays 250.
			json.put(Strings.decode(""), startTime >= 0 ? startTime : 0);
			json.put(Strings.decode(""), this.timeStamp);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
