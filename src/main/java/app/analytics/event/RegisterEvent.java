/*
 * Turns a registration event into JSON text with the event name, the registration type and the
 * timestamp. A null type leaves its key out.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 註冊事件
 * 
 */
public class RegisterEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;
	public String regType; // 註冊型別

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), this.regType);
			json.put(Strings.decode(""), this.timeStamp);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

}
