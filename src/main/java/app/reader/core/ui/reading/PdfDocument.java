/*
 * Adds PDF-specific queries to DocumentCore. Callers get rotation, annotation and validity checks
 * per long page index, and text or word lists per PageHandle. Bitmaps and thumbnails come back as
 * AutoPayEvent results, and the current page as a PageSpan.
 */
package app.reader.core.ui.reading;

import java.util.List;

import app.reader.common.event.AutoPayEvent;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageSpan;

public abstract interface PdfDocument
  extends DocumentCore
{
  public abstract boolean containsName(String paramString);
  
  public abstract short getPageRotation(long paramLong);
  
  public abstract List<String> getTextForRange(PageHandle paramPageDrawable);
  
  public abstract List<String> getWordsForRange(PageHandle paramPageDrawable);
  
  public abstract boolean hasAnnotations(long paramLong);
  
  public abstract boolean isPageValid(long paramLong);
  
  /**
   * Both image queries take a long page index. Only the thumbnail result is typed with Boolean.
   */
  public abstract AutoPayEvent getPageBitmap(long paramLong);
  
  public abstract AutoPayEvent<Boolean> getPageThumbnail(long paramLong);

  public abstract PageSpan getCurrentPage();
}
