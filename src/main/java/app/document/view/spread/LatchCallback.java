/*
 * Releases a CountDownLatch as soon as a render starts, so a thread waiting on that latch resumes
 * at the start of rendering rather than at its end; onEnd does nothing.
 */
package app.document.view.spread;

import java.util.concurrent.CountDownLatch;

class LatchCallback implements StateListener {
    final PageDrawableBase outer;
    final CountDownLatch latch;
    LatchCallback(final PageDrawableBase outerObj, final CountDownLatch lockObj) {
        this.outer = outerObj;
        latch = lockObj;
    }

    @Override
    public void onStart(RenderState obj) {
        this.latch.countDown();
    }

    @Override
    public void onEnd(RenderState obj) {
    }
}
