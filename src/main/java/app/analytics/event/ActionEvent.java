/*
 * Turns an action event into the JSON text sent to the server. The text holds the inherited event
 * name, the action type and the timestamp, each under its own key.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 動作事件
 */
public class ActionEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;
	//動作型別
	public String actionType;
	
	/* 上傳到伺服器的資料 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {			
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), actionType);			
			json.put(Strings.decode(""), this.timeStamp);	
		} catch (Exception e) {
			// A failed put is only logged, so keys added before it stay and the partial object is
			// still returned.
			e.printStackTrace();
		}
		return json.toString();			
	}
}
