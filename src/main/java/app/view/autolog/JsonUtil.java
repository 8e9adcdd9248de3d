/*
 * JSON helpers for AutoLogger: merging two objects into a new one, and turning a string map into a
 * JSON object.
 */
package app.view.autolog;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonUtil {
    /**
     * Copies obj1 then obj2, so obj2 wins on shared keys: {a:1,b:2} with {b:5} gives {a:1,b:5}.
     * Inputs are unchanged; on failure the partial result is returned.
     */
    public static JSONObject merge(JSONObject obj1, JSONObject obj2) {
        JSONObject merged = new JSONObject();
        try {
            for (int i = 0; i < obj1.length(); i++) {
                String key = (String) obj1.names().get(i);
                merged.put(key, obj1.get(key));
            }
            for (int i = 0; i < obj2.length(); i++) {
                String key = (String) obj2.names().get(i);
                merged.put(key, obj2.get(key));
            }
            return merged;
        } catch (Throwable e) {
            return merged;
        }
    }

    public static JSONObject toJsonObject(HashMap<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            for (String key : map.keySet()) {
                // putOpt skips null values, so keys mapped to null are left out.
                json.putOpt(key, map.get(key));
            }
        } catch (Throwable e) {
        }
        return json;
    }
}
