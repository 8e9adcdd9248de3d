/*
 * Logs sent from any thread are queued and drained by one background thread. That thread encrypts
 * each entry through LogConfig.logEncryptor and writes batches to LogDB. init stores both
 * functions in LogConfig and starts the consumer, and a second call throws because a Thread starts
 * only once. The caches are touched only by the consumer thread.
 */
package fm.pelnofen.log

import android.os.SystemClock
import android.util.Pair
import fm.pelnofen.common.exception.ErrorUtil
import fm.pelnofen.common.thread.SharedExecutors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object LogModule {

    private val logDB = LogDB()

    private val logQueue = LinkedBlockingQueue<Pair<String, String>>()

    private val consumerThread = object : Thread("LogModuleConsumer") {
        private val logCache = ArrayList<LogBean>()
        private val beaconCache = ArrayList<BeaconBean>()
        private var lastUpdateTime: Long = 0

        // Each store is tried separately, so a failing log insert still lets beacons be written.
        // Both caches are cleared either way, so a failed batch is not retried.
        private fun storeLogs() {
            try {
                logDB.storeLog(logCache)
            } catch (t: Throwable) {
                ErrorUtil.throwInDebugMode(t)
            }
            logCache.clear()

            try {
                logDB.storeBeacon(beaconCache)
            } catch (t: Throwable) {
                ErrorUtil.throwInDebugMode(t)
            }
            beaconCache.clear()
        }

        private fun tryEncryptLog(log: Pair<String, String>) {

            val type = log.first
            val content = log.second

            val encryptedLog: LogBean? = try {
                LogConfig.logEncryptor(type, content)
            } catch (e: Exception) {
                ErrorUtil.throwInDebugMode(e)
                null
            }
            if (encryptedLog != null) {
                logCache.add(encryptedLog)
            }

            // Only these four types, matched ignoring case, also become beacons holding the plain
            // content alongside the encrypted log.
            val beacon = if (type.equals("playlogv6", true)
                || type.equals("PlayExperience", true)
                || type.equals("ad_track_v6", true)
                || type.equals("search_v6", true)
            )
                BeaconBean(type, content)
            else
                null
            if (beacon != null) {
                beaconCache.add(beacon)
            }
        }

        override fun run() {

            // The loop never exits, and the 1000 ms poll timeout lets it flush waiting logs even
            // when nothing new arrives.
            while (true) {
                var log: Pair<String, String>? = null
                var interrupted = false
                try {
                    log = logQueue.poll(1000, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    interrupted = true
                }

                if (log != null) {
                    tryEncryptLog(log)
                }

                if (logCache.isNotEmpty()) {
                    // Flushes at 11 or more logs, or once 1000 ms have passed since the last
                    // flush; e.g. 3 logs after 400 ms keep waiting. Beacons are flushed only
                    // alongside logs.
                    if (logCache.size > 10 || SystemClock.uptimeMillis() - lastUpdateTime >= 1000) {
                        storeLogs()
                        lastUpdateTime = SystemClock.uptimeMillis()
                    } else {
                        // Thread.interrupted() clears the flag, so one interrupt forces one early
                        // flush.
                        if (interrupted || Thread.interrupted()) {
                            storeLogs()
                            lastUpdateTime = SystemClock.uptimeMillis()
                        }
                    }
                }

            }

        }
    }

    fun init(
        logEncryptor: (String, String) -> LogBean,
        logCommitter: (LogBean) -> Boolean
    ) {
        LogConfig.committer = logCommitter
        LogConfig.logEncryptor = logEncryptor
        consumerThread.start()
    }


    /**
     * add on this unbounded queue never blocks, and entries queued before init wait until the
     * consumer starts.
     */
    fun send(type: String, content: String) {
        logQueue.add(Pair(type, content))
    }

    fun sendAggressively(type: String, content: String) {
        // Runs off the caller's thread; if LogCommitter.commitToServerDirectly returns false, the
        // entry falls back to the queued path.
        SharedExecutors.COMPUTATION_EXECUTOR.execute {
            if (!LogCommitter.commitToServerDirectly(type, content)) {
                send(type, content)
            }
        }
    }

}
