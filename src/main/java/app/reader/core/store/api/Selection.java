package app.reader.core.store.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A rank list of the store: its entries in rank order, as the server gives them.
 */
public class Selection {
    public final List<JSONObject> mItems = new ArrayList<>();

    /**
     * Entries that are not objects are skipped, so an item's index in mItems can be lower than its
     * place in the array.
     */
    public static Selection parse(JSONArray array) {
        Selection selection = new Selection();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                selection.mItems.add(item);
            }
        }
        return selection;
    }
}
