/*
 * Page-flow spec whose entries and cache flag openBook passes to the kernel.
 */
package app.document.view.spread;

public class PropertyBookSource extends DefaultPageFlow {
    public PairList entries   = null;
    public boolean  useCache  = true;
}
