/*
 * Page-flow spec carrying embedded font bytes; equality also compares those bytes element by
 * element.
 */
package app.document.view.spread;

import java.util.Arrays;

public class FontBookSource extends DefaultPageFlow {
    public byte[][] fontData = new byte[0][];

    @Override
    public boolean equals(Object o) {
        if  (!super.equals(o) ) {
            return false;
        }

        final FontBookSource other = (FontBookSource)o;
        return Arrays.deepEquals(fontData, other.fontData);
    }
}
