/*
 * Holds a page handle; the anchor is valid only while that handle is non-null.
 */
package fi.norvotra.curl;

import app.pdf.layout.page.PageHandle;

public class CurlAnchor {

    public PageHandle mPageDrawable = null;
    
    public CurlAnchor() {
        
    }
    
    public boolean isValid() {
        return mPageDrawable != null;
    }
}
