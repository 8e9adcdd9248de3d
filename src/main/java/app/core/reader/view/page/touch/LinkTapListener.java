/*
 * TapHandler only detects taps for this listener type; it receives each link found under a tap,
 * and the gesture is then marked consumed.
 */
package app.core.reader.view.page.touch;

import android.view.View;

import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.GestureListener;
import app.pdf.layout.page.DocumentSource;

public interface LinkTapListener extends GestureListener
{
    void onLinkTapped(GestureHandler handler, View view, DocumentSource link);
}
