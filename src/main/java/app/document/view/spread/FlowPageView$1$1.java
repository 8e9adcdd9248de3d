package app.document.view.spread;

class FlowPageView$1$1 implements Runnable {
    final FlowPageView$1 parent;

    FlowPageView$1$1(FlowPageView$1 _parent) {
        this.parent = _parent;
    }

    /**
     * Chooses the callback by isLoading at the time it runs on the UI thread.
     */
    @Override
    public void run() {
        if (this.parent.outer.isRendered()) {
            this.parent.ifReady.run();
        } else {
            this.parent.ifNotReady.run();
        }

    }
}
