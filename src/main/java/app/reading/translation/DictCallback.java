/*
 * Receives the Translation produced once a dictionary load finishes.
 */
package app.reading.translation;

public interface DictCallback {
    void onLoaded(Translation translation);
}
