package app.download.task2;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * BaseTask variant for a TTS voice pack, carrying the voice, which serves as its name, and a JSON
 * object of pack details.
 */
public class TtsPackTask extends BaseTask {
    public String voice = "";
    public JSONObject packInfo = new JSONObject();

    /**
     * Yields null unless the type field parses to TTS_PACK; any exception during parsing or
     * construction also yields null.
     */
    public static TtsPackTask fromJson(JSONObject obj) {
        assert obj != null;
        try {
            DictType type = DictType.valueOf(obj.getString(Strings.decode("")));
            if (type != DictType.TTS_PACK) {
                return null;
            }

            return new TtsPackTask(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public TtsPackTask() {
    }

    public TtsPackTask(JSONObject obj) {
        super(obj);
        voice = obj.optString(Strings.decode(""));
        // optJSONObject returns null when the key is absent or not an object, so packInfo and
        // getPackInfo can then be null.
        packInfo = obj.optJSONObject(Strings.decode(""));
    }

    @Override
    public DictType getType() {
        return DictType.TTS_PACK;
    }

    @Override
    public String getName() {
        return voice;
    }

    @Override
    protected void writeTo(JSONObject obj) {
        super.writeTo(obj);
        try {
            obj.put(Strings.decode(""), voice);
            obj.put(Strings.decode(""), packInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getPackInfo() {
        return packInfo;
    }
}
