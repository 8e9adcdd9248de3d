/*
 * Declares a single logging sink taking a tag, message and throwable.
 */
package app.privacy.reader.common.async.work;

public interface LoadTask {
    void log(String tag, String message, Throwable throwable);
}
