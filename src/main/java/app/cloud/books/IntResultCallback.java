/*
 * Receives either an int result or a failure message from an asynchronous request.
 */
package app.cloud.books;

public interface IntResultCallback {
    public void onSucceeded(int value);

    public void onFailed(String message);
}
