/*
 * Holds one page's layout state: its size, padding and offset rectangles, visibility, rotation, x
 * and y coordinates, zoom, and free-form string attributes. A descriptor can be built empty,
 * copied from another one, or restored from a JSONObject, and toJson writes the same fields back
 * so the state survives a save and restore. getBounds adds padding and offset edge by edge, and
 * getClipBounds turns those insets into a rectangle inside width and height. equals compares every
 * field by value, and toString prints the JSON form.
 */
package app.pdf.layout.page;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * Describes single page element.
 */
public class PageDescriptor {

	public int width, height;
	public Rect padding;
	public Rect offset;
	public boolean visible;
	public int rotation;
	public double x, y, zoom;
	public final HashMap<String, String> attributes;

	/**
	 * Builds new empty page descriptor.
	 */
	public PageDescriptor() {
		// getClipBounds uses width and height as given, so a fresh descriptor at -1 yields
		// negative right and bottom edges.
		width = height = -1;
		padding = new Rect(0, 0, 0, 0);
		offset = new Rect(0, 0, 0, 0);
		visible = false;
		rotation = 0;
		x = y = zoom = 0D;
		attributes = new HashMap<>();
	}

	/**
	 * Copies another descriptor; the rectangles are shared, the attributes are copied.
	 */
	public PageDescriptor(PageDescriptor other) {
		width = other.width;
		height = other.height;
		padding = other.padding;
		offset = other.offset;
		visible = other.visible;
		rotation = other.rotation;
		x = other.x;
		y = other.y;
		zoom = other.zoom;
		attributes = new HashMap<>(other.attributes);
	}

	public Rect getBounds() {
		// Each edge is the sum of padding and offset. For example, padding (2,4,6,8) and offset
		// (1,1,1,1) give (3,5,7,9).
		return new Rect(padding.left + offset.left, padding.top + offset.top, padding.right + offset.right, padding.bottom + offset.bottom);
	}

	public Rect getClipBounds() {
		final Rect xy = getBounds();
		// Turns the right and bottom insets into coordinates. For example, width 100 and a right
		// inset of 7 give a right edge of 93, while left and top pass through unchanged.
		return new Rect(xy.left, xy.top, (width - xy.right), (height - xy.bottom));
	}

	public boolean isExpanded() {
		return false;
	}

	public PageDescriptor(JSONObject state) throws JSONException {
		width = height = -1;
		padding = new Rect(0, 0, 0, 0);
		offset = new Rect(0, 0, 0, 0);
		visible = false;
		rotation = 0;
		x = y = zoom = 0D;
		assert state != null;
		// A missing or mistyped key for size, rotation, coordinates, zoom or any of the three
		// arrays makes getInt, getDouble or getJSONArray throw JSONException; only visibility
		// falls back, to false.
		width = state.getInt(Strings.decode(""));
		height = state.getInt(Strings.decode(""));
		visible = state.optBoolean(Strings.decode(""), false);
		rotation = state.getInt(Strings.decode(""));
		x = state.getDouble(Strings.decode(""));
		y = state.getDouble(Strings.decode(""));
		zoom = state.getDouble(Strings.decode(""));
		final JSONArray pad = state.getJSONArray(Strings.decode(""));
		// Entries are read in left, top, right, bottom order, the same order toJson writes.
		padding = new Rect(pad.getInt(0), pad.getInt(1), pad.getInt(2), pad.getInt(3));
		final JSONArray off = state.getJSONArray(Strings.decode(""));
		offset = new Rect(off.getInt(0), off.getInt(1), off.getInt(2), off.getInt(3));
		final JSONArray attr = state.getJSONArray(Strings.decode(""));
		attributes = new HashMap<>();
		// attributes are stored as a flat list of key, value pairs
		for (int i = 0; i < attr.length(); i += 2) {
			// With an odd-length array, the last getString(i + 1) throws JSONException and the
			// whole restore fails; a repeated key overwrites the earlier value.
			attributes.put(attr.getString(i), attr.getString(i + 1));
		}
	}

	public JSONObject toJson() {
		final JSONObject state = new JSONObject();
		// Any exception while filling the object is printed, and the partly filled object is
		// returned instead of being thrown.
		try {
			state.put(Strings.decode(""), width);
			state.put(Strings.decode(""), height);
			state.put(Strings.decode(""), visible);
			state.put(Strings.decode(""), rotation);
			state.put(Strings.decode(""), x);
			state.put(Strings.decode(""), y);
			state.put(Strings.decode(""), zoom);
			final JSONArray pad = new JSONArray();
			pad.put(0, padding.left);
			pad.put(1, padding.top);
			pad.put(2, padding.right);
			pad.put(3, padding.bottom);
			state.put(Strings.decode(""), pad);
			final JSONArray off = new JSONArray();
			off.put(0, offset.left);
			off.put(1, offset.top);
			off.put(2, offset.right);
			off.put(3, offset.bottom);
			state.put(Strings.decode(""), off);
			final JSONArray attr = new JSONArray();
			// Keys and values are appended alternately, the flat layout the JSON constructor reads
			// back; their order follows HashMap iteration.
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				attr.put(entry.getKey());
				attr.put(entry.getValue());
			}
			state.put(Strings.decode(""), attr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// The classes must match exactly, so a subclass instance never equals a plain
		// PageDescriptor.
		if (getClass() != o.getClass()) {
			return false;
		}
		final PageDescriptor other = (PageDescriptor) o;
		if (width != other.width || height != other.height) return false;
		if (visible != other.visible) return false;
		// Rectangles are compared edge by edge, so distinct Rect objects with the same edges count
		// as equal.
		if (padding.left != other.padding.left || padding.top != other.padding.top
				|| padding.right != other.padding.right || padding.bottom != other.padding.bottom) return false;
		if (offset.left != other.offset.left || offset.top != other.offset.top
				|| offset.right != other.offset.right || offset.bottom != other.offset.bottom) return false;
		if (rotation != other.rotation) return false;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
		if (Double.compare(x, other.x) != 0) return false;
		if (Double.compare(y, other.y) != 0) return false;
		if (Double.compare(zoom, other.zoom) != 0) return false;
		// When the sizes are equal and every key here is found in the other map with an equal
		// value, the two maps hold the same entries.
		if (attributes.size() != other.attributes.size()) return false;
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			final String v = other.attributes.get(key);
			if ((v == null) || (v.equals(value) == false)) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
