/*
 * Declares the page queries a document backend answers, built on PdfPageView. Pages come in as
 * PageCapabilities or PageSpan and map to long indices. Those indices then serve bookmark titles,
 * labels, availability checks and cache clearing.
 */
package app.reader.core.ui.reading;

import app.pdf.layout.page.PageCapabilities;
import app.pdf.layout.page.PageSpan;
import app.book.model.PageResult;

public abstract interface DocumentCore
  extends PdfPageView
{
  public abstract boolean canRenderPage(PageCapabilities paramPageCapabilities);
  
  public abstract void clearCache();
  
  public abstract String getBookmarkTitle(long paramLong);
  
  public abstract int getPageCount();
  
  /**
   * Maps one capabilities object to a single long index, whereas getPageIndices below can return
   * several indices for a span.
   */
  public abstract long getPageIndexOf(PageCapabilities paramPageCapabilities);
  
  public abstract long[] getPageIndices(PageSpan paramPageSpan);
  
  public abstract String getPageLabel(long paramLong);
  
  public abstract boolean isLoaded2();
  
  /**
   * Takes the same long index that getPageIndexOf and getPageIndices produce.
   */
  public abstract boolean isPageAvailable(long paramLong);
  
  public abstract PageResult createPageView(PageCapabilities paramPageCapabilities);
}
