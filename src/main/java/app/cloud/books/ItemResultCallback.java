/*
 * Receives IdeaStats on success or a message on failure.
 */
package app.cloud.books;

public interface ItemResultCallback {
    public void onFailed(String message);

    public void onSucceeded(IdeaStats stats);
}
