package app.sync.records;

import org.json.JSONObject;

/**
 * A record of the auto log, as the batch that sends it sees it: JSON data that more can be merged
 * into, and an extra part (the early-access flags).
 */
public interface Syncable {
    /** Merges the names of the JSON object text into the record's data. */
    void mergeData(String json);

    boolean hasExtra();

    void setExtra(String extra);

    /**
     * The record's JSON as it is placed in the batch's array.
     */
    JSONObject toJson();
}
