package app.base.core.log;

import android.util.Log;

import app.reader.core.log.LogLevel;

/**
 * The log of the requests that sessions send, one line each, for looking into network traffic.
 */
public class EventLogger {
    public void log(LogLevel level, String tag, String message) {
        // ERROR and DISASTER go out as Log.ERROR and WARNING as Log.WARN. Every other level is
        // logged as Log.DEBUG.
        Log.println(level == LogLevel.ERROR || level == LogLevel.DISASTER ? Log.ERROR
                : level == LogLevel.WARNING ? Log.WARN : Log.DEBUG, tag, message);
    }
}
