package app.main.reader.common;

import com.duokan.reader.ReaderEnv;

/**
 * The app's version as the about page names it: its version name and the book engine's version.
 */
public final class VersionInfo {
    private VersionInfo() {
    }

    public static String describe() {
        // Reads as "versionName (kernelVersion)", both fetched again on each call.
        return ReaderEnv.get().getVersionName() + " (" + ReaderEnv.get().getKernelVersion() + ")";
    }
}
