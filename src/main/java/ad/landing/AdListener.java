/*
 * Callback for one remote load: onLoaded receives the response text, and onFailed signals that no
 * result came.
 */
package ad.landing;

public interface AdListener {
    void onLoaded(String result);

    void onFailed();
}
