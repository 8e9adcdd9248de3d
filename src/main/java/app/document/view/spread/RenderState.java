/*
 * Render progress: both positions start at -1 and both flags false.
 */
package app.document.view.spread;

class RenderState extends PageStateFlags {

    public long startPos = -1L;
    public long endPos = -1L;
    public boolean started = false;
    public boolean finished = false;
}
