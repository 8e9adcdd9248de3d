/*
 * Serializable TOC entry whose title, chapter index and children default to empty, zero and none.
 */
package app.document.view.spread;

import java.io.Serializable;

public class TocEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mTitle = "";
    public long mChapterIndex = 0L;
    public TocEntry[] mChildEntries = new TocEntry[0];
}
