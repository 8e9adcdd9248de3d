package app.reader.core.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Appends logged events, each with its level, tag, message and stack trace, to a local file.
 */
public class CrashLogger {
    private File logFile;

    public void setLogFile(File file) {
        logFile = file;
    }

    public synchronized void log(LogLevel level, String tag, String message, Throwable error) {
        // With no file set, events are dropped.
        if (logFile == null) {
            return;
        }
        File dir = logFile.getParentFile();
        if (dir != null) {
            // Made on every call in case the folder was removed since.
            dir.mkdirs();
        }
        // Opened to append, so earlier events are kept.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            // Newlines in the trace become spaces, so that each event stays one line.
            writer.println(System.currentTimeMillis() + " " + level + " " + tag + " " + message + " "
                    + (error == null ? "" : Log.getStackTraceString(error).replace('\n', ' ')));
        } catch (Throwable ignored) {
            // a log that cannot be written is lost
        }
    }
}
