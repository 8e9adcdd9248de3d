package app.reader.core.ui.reading;

import java.util.List;

import com.app.base.util.AutoPayEvent;
import app.pdf.layout.page.PageDrawable;

public abstract interface PdfDocument
  extends DocumentCore
{
  public abstract boolean containsName(String paramString);
  
  public abstract short getPageRotation(long paramLong);
  
  public abstract List<String> getTextForRange(PageDrawable paramPageDrawable);
  
  public abstract List<String> getWordsForRange(PageDrawable paramPageDrawable);
  
  public abstract boolean hasAnnotations(long paramLong);
  
  public abstract boolean isPageValid(long paramLong);
  
  public abstract AutoPayEvent getPageBitmap(long paramLong);
  
  public abstract AutoPayEvent getPageThumbnail(long paramLong);
}
