/*
 * Holds a map from feature keys to integer flag values, built from JSON text or a JSONObject and
 * written back as JSON text. The merge methods add only absent keys, so values already present win
 * over incoming ones, and they return this so calls can chain. A flag counts as set only when its
 * value is exactly 1.
 */
package reader.earlyaccess;

import com.duokan.reader.ReaderEnv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class EarlyAccessFlags {
    private final HashMap<String, Integer> flagMap;

    private EarlyAccessFlags(HashMap<String, Integer> flagMap) {
        this.flagMap = flagMap;
    }

    public static EarlyAccessFlags fromString(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return fromJson(json);
        } catch (Throwable ignored) {
            // Malformed or null text yields an empty flag set instead of an exception.
            return new EarlyAccessFlags(new HashMap<String, Integer>());
        }
    }

    public static EarlyAccessFlags fromJson(JSONObject object) {
        HashMap<String, Integer> flagMap = new HashMap<>();
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getInt throws on a non-numeric value, which ends the loop; keys read before it
                // stay in the map.
                int value = object.getInt(key);
                flagMap.put(key, value);
            }
        } catch (Throwable ignored) {
        }
        return new EarlyAccessFlags(flagMap);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (String key : flagMap.keySet()) {
                // putOpt skips null values, so such entries are left out of the JSON.
                json.putOpt(key, flagMap.get(key));
            }
        } catch (Throwable ignored) {

        }
        return json;
    }


    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so items added concurrently do not
     * disturb the loop.
     */
    public EarlyAccessFlags mergeAll(CopyOnWriteArrayList<EarlyAccessItem> listeners) {
        synchronized (this) {
            for (EarlyAccessItem item : listeners) {
                if (!flagMap.containsKey(item.getKey())) {
                    flagMap.put(item.getKey(), item.getValue());
                }
            }
            return this;
        }
    }

    public synchronized EarlyAccessFlags mergeItem(EarlyAccessItem item) {
        if (!flagMap.containsKey(item.getKey())) {
            flagMap.put(item.getKey(), item.getValue());
        }
        return this;
    }

    /**
     * Example: this holds {a:1} and ref holds {a:0, b:0}; the result is {a:1, b:0}. A null ref
     * leaves the map unchanged.
     */
    public synchronized EarlyAccessFlags mergeFlags(EarlyAccessFlags ref) {
        if (ref != null) {
            for (String key : ref.flagMap.keySet()) {
                if (!this.flagMap.containsKey(key)) {
                    this.flagMap.put(key, ref.flagMap.get(key));
                }
            }
        }
        return this;
    }


    public void saveTo(ReaderEnv env) {
        env.setEarlyAccessData(toString());
    }

    public void removeKeys(String[] keys) {
        for (String key : keys) {
            flagMap.remove(key);
        }
    }

    public boolean isFlagSet(String key) {
        Integer value = flagMap.get(key);
        // The null check comes first because comparing with 1 unboxes the value; an unknown key
        // reads as not set.
        return value != null && value == 1;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
