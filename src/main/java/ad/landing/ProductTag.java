/*
 * Parses product tags from a JSON array. Object entries are read as label and type pairs through
 * parse, while plain string entries become tags of type 0.
 */
package ad.landing;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 商品標籤
 */
public class ProductTag {

    public final int labelType; // 標籤類型
    public final String label; // 標籤文字

    private ProductTag(String label, int labelType) {
        this.label = label;
        this.labelType = labelType;
    }

    /**
     * 從 JSONArray 解析商品標籤
     */
    public static List<ProductTag> parseList(JSONArray jsonArray) {
        // A LinkedList is returned in every case, so callers never get null; an empty or null
        // array gives an empty list.
        List<ProductTag> tags = new LinkedList<>();

        if (jsonArray == null || jsonArray.length() == 0) {
            return tags;
        }

        try {
            // Entries that are neither objects nor strings, such as numbers, are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                Object item = jsonArray.opt(i);

                if (item instanceof JSONObject) {
                    // 如果是 JSONObject，解析為標籤物件
                    ProductTag tag = parse(jsonArray.optJSONObject(i));
                    // parse returns null when the object lacks either field, and that null is
                    // still added, so the list may contain null entries.
                    tags.add(tag);
                } else if (item instanceof String) {
                    // 如果是字串，建立簡單標籤
                    ProductTag tag = new ProductTag((String) item, 0);
                    tags.add(tag);
                }
            }
        } catch (Throwable throwable) {
            // 忽略解析錯誤
        }

        return tags;
    }

    /**
     * 從 JSONObject 解析單個商品標籤
     */
    public static ProductTag parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            // getString and getInt throw on a missing or mistyped field, unlike optString, so an
            // incomplete tag object yields null.
            return new ProductTag(
                json.getString(Strings.decrypt("")),
                json.getInt(Strings.decrypt(""))
            );
        } catch (JSONException e) {
            return null;
        }
    }
}
