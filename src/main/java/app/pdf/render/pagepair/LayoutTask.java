/*
 * Bundles a range to lay out with its handler and an OffsetPair whose ends start at -1.
 */
package app.pdf.render.pagepair;

class LayoutTask {
    public LayoutTask(LayoutRange range, PageAnnotation handler) {
        assert(range != null);
        this.range = range;
        this.handler = handler;
    }

    public final LayoutRange range;
    public final PageAnnotation handler;
    public final OffsetPair offsets = new OffsetPair();
}
