package app.pdf.layout.page;

import org.json.JSONObject;

/**
 * A single point in the document; {@link Span} instances are bounded by anchors.
 */
public abstract class Anchor extends Position {

	/**
	 * Returns the JSON form of this anchor.
	 */
	public abstract JSONObject getDestination();
}
