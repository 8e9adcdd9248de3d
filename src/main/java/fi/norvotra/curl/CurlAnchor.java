package fi.norvotra.curl;

import app.pdf.layout.page.PageDrawable;

public class CurlAnchor {

    public PageDrawable mPageDrawable = null;
    
    public CurlAnchor() {
        
    }
    
    /**
     * An anchor counts only once a page drawable has been attached.
     */
    public boolean isValid() {
        return mPageDrawable != null;
    }
}
