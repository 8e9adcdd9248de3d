/*
 * On each idle run, posts a new RedrawRunnable wrapping this callback to the selector's handle
 * through postWhenIdle, and returns false.
 */
package app.reader.core.ui.reading;

import app.core.base.runtime.IdleHandler;

class IdleCallback implements IdleHandler {
    final AnnotationSelector.SelectionHandler handler;

    IdleCallback(final AnnotationSelector.SelectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean idleRun() {
        handler.selector.handle.postWhenIdle(new RedrawRunnable(this));
        return false;
    }
}
