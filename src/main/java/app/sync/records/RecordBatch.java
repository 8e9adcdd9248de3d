package app.sync.records;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The records gathered since the activity came to the front; its text is the JSON array of them.
 */
public class RecordBatch {
    /**
     * Every method is synchronized on the batch, so records can be added from other threads while
     * the text is being built.
     */
    private final List<Syncable> records = new ArrayList<>();

    public synchronized void add(Syncable record) {
        records.add(record);
    }

    public synchronized void clear() {
        records.clear();
    }

    public synchronized int size() {
        return records.size();
    }

    @Override
    public synchronized String toString() {
        // Each record is turned into JSON only when the text is built, so later changes to a
        // record still show.
        JSONArray array = new JSONArray();
        for (Syncable record : records) {
            array.put(record.toJson());
        }
        return array.toString();
    }
}
