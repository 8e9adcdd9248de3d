/*
 * Serializable table-of-contents entry: a title, empty by default, and a content offset starting
 * at 0.
 */
package app.pdf.render.pagepair;

import java.io.Serializable;

public class TocEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mTitle = "";
    public int mContentOffset = 0;
}
