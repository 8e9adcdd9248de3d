/*
 * Maps long offsets to int indices on top of a page descriptor, and carries the layout's font size
 * and bleed as plain fields. The map travels in JSON as one flat array of alternating pairs under
 * a key from Strings.decode. The JSON constructor reads that array and toJson writes it; this
 * class does not write fontSize or bleed.
 */
package app.document.view.spread;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.pdf.layout.page.PageDescriptor;

public class PositionIndexMap extends PageDescriptor {
    public final HashMap<Long, Integer> offsets;
    /** The body text size that the book is laid out in. */
    public int fontSize = 0;
    /** How far, in pixels, the page's pictures may run past each edge of the page (bleed). */
    public int bleed = 0;

	public PositionIndexMap() {
		super();
		this.offsets = new HashMap<Long, Integer>();
	}


	public PositionIndexMap(JSONObject object) throws JSONException {
		super(object);
		JSONArray indices = object.optJSONArray(Strings.decode(""));

		this.offsets = new HashMap<Long, Integer>();
		if (indices != null) {
			final int count = indices.length();
			// Pairs are read two at a time, so [10, 3, 42, 7] yields 10→3 and 42→7. An odd length
			// makes getInt throw a JSONException, and a repeated offset keeps its last index.
			for (int i = 0; i < count; i += 2) {
				final long offset = indices.getLong(i);
				final int index = indices.getInt(i + 1);
				this.offsets.put(offset, index);
			}
		}
	}

	public PositionIndexMap(PositionIndexMap other) {
		super(other);
        this.offsets = new HashMap<Long, Integer>(other.offsets);
        this.fontSize = other.fontSize;
        this.bleed = other.bleed;
	}
	
	public static PositionIndexMap fromJson(String json) {
		try {
			JSONObject object = new JSONObject(json);

			return new PositionIndexMap(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public JSONObject toJson() {
		JSONObject object = super.toJson();

		try {
			JSONArray indices = new JSONArray();
			// Pair order follows the HashMap's iteration and is not sorted, but reading the array
			// back gives the same map.
			for (Map.Entry<Long, Integer> entry: this.offsets.entrySet()) {
				indices.put(entry.getKey());
				indices.put(entry.getValue());
			}
			
			object.put(Strings.decode(""), indices);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return object;
	}



	/**
	 * Equality covers the parent's fields, fontSize and every offset entry, matched by key.
	 */
	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) return false;

        PositionIndexMap other = (PositionIndexMap) o;
		if (this.offsets.size() != other.offsets.size()) return false;
		if (this.fontSize != other.fontSize) return false;
		
		for (Map.Entry<Long, Integer> entry: this.offsets.entrySet()) {
			final long offset = entry.getKey();
			final int index = entry.getValue();
			
			final Integer objectIndex = other.offsets.get(offset);
			if (objectIndex == null || objectIndex != index) return false;
		}
				
		return true;
	}
}
