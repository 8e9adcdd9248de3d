/*
 * Wraps an item record so that it is sent nested as a view event, passing every other call on to
 * the record.
 */
package app.sync.records;

import org.json.JSONObject;

/**
 * A view's record sent as a view event: the record is the event's content.
 */
public class RecordWrapper implements Syncable {
    private final ItemRecord record;

    public RecordWrapper(ItemRecord record) {
        this.record = record;
    }

    @Override
    public void mergeData(String json) {
        // Forwarding means data merged here lands in the wrapped record itself.
        record.mergeData(json);
    }

    @Override
    public boolean hasExtra() {
        return record.hasExtra();
    }

    @Override
    public void setExtra(String extra) {
        record.setExtra(extra);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The output is {"view": {...}}; a failure leaves an empty object.
            json.put("view", record.toJson());
        } catch (Throwable e) {
        }
        return json;
    }
}
