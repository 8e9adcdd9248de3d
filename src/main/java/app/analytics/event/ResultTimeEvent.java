/*
 * Turns a timed-result event into JSON text with the event name, the result type, the elapsed time
 * as a long and the timestamp. A null result type leaves its key out.
 */
package app.analytics.event;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 結果返回用時事件
 * 
 */
public class ResultTimeEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;
	//結果類型
	public String resultType;
	// 用時
	public long time;

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), this.resultType);
			json.put(Strings.decode(""), this.time);
			json.put(Strings.decode(""), this.timeStamp);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

}
