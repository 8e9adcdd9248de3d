/*
 * Turns an event that carries a list of book ids into JSON text. The text holds the inherited
 * event name, the list itself and the timestamp.
 */
package app.analytics.event;

import java.util.List;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class BookIdsEvent extends BaseEvent {

	private static final long serialVersionUID = 1L;	
	public List<String> bookIds;
	
	@Override
	public String toString() {
		StringBuffer bookIdsV = new StringBuffer();
		// This loop runs before the try, so a null bookIds throws NullPointerException out of
		// toString. An empty list skips the loop.
		for (int i = 0; i < bookIds.size(); i++) {
			bookIdsV.append(Strings.decode("") + bookIds.get(i));
		}
		JSONObject json = new JSONObject();
		try {			
			json.put(Strings.decode(""), this.event);
			json.put(Strings.decode(""), this.bookIds);
			json.put(Strings.decode(""), this.timeStamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();			
	}

}
