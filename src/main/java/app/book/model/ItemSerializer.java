/*
 * Callback that turns one SyncItem into JSON, or returns null to leave the item out.
 */
package app.book.model;

import org.json.JSONException;
import org.json.JSONObject;

interface ItemSerializer {
    JSONObject buildJson(SyncItem item) throws JSONException;
}
