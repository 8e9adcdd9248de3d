/*
 * Callback that receives the list position of a tapped search result.
 */
package app.reader.core.ui.reading;

public interface OnResultListener {
    void onResultClick(int i);
}
