/*
 * Mutable start and end values, both -1 until a caller sets them.
 */
package app.pdf.render.pagepair;

public class OffsetPair extends OffsetBase {
    public long start = -1;
    public long end = -1;
}
