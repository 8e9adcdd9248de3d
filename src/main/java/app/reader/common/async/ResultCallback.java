package app.reader.common.async;

/**
 * Told the result of an asynchronous step.
 */
public interface ResultCallback {
}
