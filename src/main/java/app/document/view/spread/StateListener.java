/*
 * Callbacks fired when a render state starts and when it ends.
 */
package app.document.view.spread;

interface StateListener {
    void onStart(RenderState s);

    void onEnd(RenderState s);
}
