/*
 * Serialises beans to blobs and bulk-inserts them through the app's ContentResolver, one row per
 * bean in the data column. Beacons and logs go to different table URIs.
 */
package fm.pelnofen.log

import android.content.ContentResolver
import android.content.ContentValues
import fm.pelnofen.common.android.ContextUtil
import fm.pelnofen.common.io.SerializationUtil

class LogDB {
    private fun contentResolver(): ContentResolver = ContextUtil.getAppContext().contentResolver

    fun storeBeacon(list: List<BeaconBean>) {
        // An empty list returns early, so bulkInsert is never called with zero rows.
        if (list.isEmpty()) {
            return
        }
        val values = Array(list.size) { i ->
            ContentValues().apply {
                put("data", SerializationUtil.toBlob(list[i]))
            }
        }
        contentResolver().bulkInsert(makeUri("logs", null), values)
    }

    fun storeLog(list: List<LogBean>) {
        if (list.isEmpty()) {
            return
        }
        val values = Array(list.size) { i ->
            ContentValues().apply {
                put("data", SerializationUtil.toBlob(list[i]))
            }
        }
        contentResolver().bulkInsert(makeUri("temp_data", null), values)
    }
}
