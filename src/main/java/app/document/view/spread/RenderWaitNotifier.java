/*
 * Runs on the UI thread and picks the ready or not-ready callback by whether the outer view
 * reports rendered.
 */
package app.document.view.spread;

class RenderWaitNotifier implements Runnable {
    final RenderWaitTask parent;

    RenderWaitNotifier(RenderWaitTask _parent) {
        this.parent = _parent;
    }

    @Override
    public void run() {
        if (this.parent.outer.isRendered()) {
            this.parent.ifReady.run();
        } else {
            this.parent.ifNotReady.run();
        }

    }
}
