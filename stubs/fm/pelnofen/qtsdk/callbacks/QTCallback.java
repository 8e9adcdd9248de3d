package fm.pelnofen.qtsdk.callbacks;

import fm.pelnofen.qtsdk.QTException;

/** Stand-in for the partner audio SDK's answer to a request: its result, or the error (then no result). */
public interface QTCallback<T> {
    void done(T result, QTException exception);
}
