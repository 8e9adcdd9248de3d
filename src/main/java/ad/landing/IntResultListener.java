/*
 * Callback that receives a single int result through onResult.
 */
package ad.landing;

public interface IntResultListener {
    void onResult(int value);
}
