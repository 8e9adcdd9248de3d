/*
 * BaseTask variant for a plugin, adding an id and a path to the JSON form; the id serves as its
 * name.
 */
package app.download.task2;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class PluginTask extends BaseTask {
    public String pluginId = "";
    public String pluginPath = "";

    /**
     * Returns null when the type field names another DictType, is missing or unknown, or when any
     * exception arises while constructing, including one from the BaseTask constructor.
     */
    public static PluginTask fromJson(JSONObject obj) {
        assert obj != null;
        try {
            DictType type = DictType.valueOf(obj.getString(Strings.decode("")));
            if (type != DictType.PLUGIN) {
                return null;
            }

            return new PluginTask(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public PluginTask() {
    }

    public PluginTask(JSONObject obj) {
        super(obj);
        pluginId = obj.optString(Strings.decode(""));
        pluginPath = obj.optString(Strings.decode(""));
    }

    @Override
    public DictType getType() {
        return DictType.PLUGIN;
    }

    @Override
    public String getName() {
        return pluginId;
    }

    /**
     * Appends id and path after the base fields. A failure is printed and leaves the object partly
     * written.
     */
    @Override
    protected void writeTo(JSONObject obj) {
        super.writeTo(obj);
        try {
            obj.put(Strings.decode(""), pluginId);
            obj.put(Strings.decode(""), pluginPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
