/*
 * Callback pair telling a caller whether a market download succeeded or failed.
 */
package ad.landing;

public interface MarketDownloadListener {

    void onSuccess();

    void onFailure();
}
