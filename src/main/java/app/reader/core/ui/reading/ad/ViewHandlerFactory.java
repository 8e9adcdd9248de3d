/*
 * Picks a ViewHandler per call: a new AdViewFactory from the loader and layout when the privacy
 * manager reports agreement, otherwise a new NullViewHandler.
 */
package app.reader.core.ui.reading.ad;

import app.books.reader.ui.reading.ad.AdViewFactory;
import app.privacy.PrivacyManager2;
import app.reader.core.ui.reading.AdLoader;
import app.reader.core.ui.reading.ToolbarLayoutSpec;

public class ViewHandlerFactory {
    public ViewHandler createHandler(PrivacyManager2 mgr,
                                     AdLoader loader, ToolbarLayoutSpec layout) {
        // mgr is dereferenced, so it must be non-null; loader and layout are used only when
        // agreement is given.
        if (mgr.isPrivacyAgreed()) {
            return new AdViewFactory(loader, layout);
        } else {
            return new NullViewHandler();
        }
    }
}
