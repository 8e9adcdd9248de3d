/*
 * Declares three callbacks, each taking a RenderState: start, update and stop.
 */
package app.document.view.spread;

interface ChapterListener {
    public abstract void onStart(RenderState req);

    public abstract void onUpdate(RenderState req);

    public abstract void onStop(RenderState req);
}
