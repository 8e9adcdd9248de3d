package fm.pelnofen.log

import android.net.Uri
import fm.pelnofen.common.android.ContextUtil
import java.io.Serializable

/** A log entry, encrypted and compressed, with the kind of its content ("1" CSV, "2" JSON). */
class LogBean : Serializable {
    var type: String = ""
    var content: ByteArray = ByteArray(0)
}

/** A log entry of one of the kinds that are also kept in plain form. */
class BeaconBean(val type: String, val content: String) : Serializable

/** The address of one of the log store's tables, an id appended where one is given. */
internal fun makeUri(table: String, id: String?): Uri {
    // The authority is the app's package plus ".log"; the store's provider must be declared under
    // it.
    val uri = Uri.parse("content://" + ContextUtil.getAppContext().packageName + ".log/" + table)
    // A null id gives the table itself; otherwise the id becomes one more path segment.
    return if (id == null) uri else Uri.withAppendedPath(uri, id)
}

/** Sends a log entry to the server at once, through the configured encryptor and committer. */
object LogCommitter {
    /**
     * Returns what the committer returns for the encrypted entry.
     */
    fun commitToServerDirectly(type: String, content: String): Boolean =
        LogConfig.committer(LogConfig.logEncryptor(type, content))
}
