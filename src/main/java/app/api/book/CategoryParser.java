package app.api.book;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the store's categories out of the server's list.
 */
public class CategoryParser {
    private CategoryParser() {
    }

    /** The categories of the list; none for no list. */
    public static Category[] parse(JSONArray array) {
        List<Category> categories = new ArrayList<>();
        // A null array gives no categories, and entries that are not JSON objects are skipped, so
        // the result may be shorter than the list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                categories.add(new Category(json));
            }
        }
        return categories.toArray(new Category[0]);
    }
}
