package fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.pb5ffee6a.serializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns an object that the app logs into JSON text: JSON and maps as they are, other objects by
 * their public fields.
 */
public class SerializerRegistry {
    public String serialize(Object o) {
        // A null object gives no text rather than the JSON null.
        if (o == null) {
            return "";
        }
        if (o instanceof String || o instanceof JSONObject) {
            return o.toString();
        }
        if (o instanceof Map) {
            return new JSONObject((Map<?, ?>) o).toString();
        }
        JSONObject json = new JSONObject();
        for (Field field : o.getClass().getFields()) {
            // Only public instance fields are written; getFields includes inherited public ones.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // A field that cannot be read or wrapped is left out; putOpt skips a null value.
            try {
                json.putOpt(field.getName(), JSONObject.wrap(field.get(o)));
            } catch (Throwable e) {
            }
        }
        return json.toString();
    }
}
