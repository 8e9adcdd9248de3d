/*
 * Outcome callback for CoverLoader's cover saving, invoked on the UI thread.
 */
package app.reader.ui.widget;

interface CoverLoaderCallback {
    void onSuccess();
    void onFailure();
}
