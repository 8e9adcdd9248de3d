/*
 * Holds a string array, initially empty, and a native book, initially null.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeBook;

public class DocumentInfo {
    public String[] pairs = new String[0];
    public DkeBook book = null;
}
