package app.render.tiles;

import app.pdf.layout.page.PageDescriptor;

/**
 * The page size and options that a document of picture pages is laid out under. Two layouts
 * with equal options are the same layout.
 */
public class Selection extends PageDescriptor {

    public Selection() {
    }

    public Selection(Selection other) {
        super(other);
    }

    public Selection(org.json.JSONObject state) throws org.json.JSONException {
        super(state);
    }

    /** The layout that {@link #toString()} wrote, or null for text that is not one. */
    public static Selection fromString(String text) {
        // Every exception is caught, so text that fails to parse or to build a layout gives null.
        try {
            return new Selection(new org.json.JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }
}
