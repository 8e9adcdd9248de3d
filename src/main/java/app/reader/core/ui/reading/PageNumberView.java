/*
 * Shows one reader page. Pages whose content is a ViewPageItem host an embedded Android view
 * instead of rendered content. Other pages get their 1-based page number drawn centred over the
 * page drawable. setPage installs or clears the embedded view, and hasCustomView and
 * showCustomView read it back. bindPage reads text off the UI thread and records reading progress
 * back on the UI thread.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import app.reader.core.util.Strings;
import com.app.reader.common.progress.ProgressTracker;
import app.core.ui.scroll.DisplayUtils;
import framework.page.FeatureHost;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.book.model.ChapterCache;
import app.pdf.layout.page.PageCapabilities;
import app.render.tiles.Node2;
import com.app.reader.model.layout.selection.SpanRange;

public class PageNumberView
  extends PageView
{
  /**
   * Looked up once, at construction. bindPage casts it to PdfDocument and its page info to
   * ChapterCache, so the host must supply objects of those types.
   */
  private final PdfPageView features = FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
  
  public PageNumberView(Context paramContext, PageModel paramPageModel)
  {
    super(paramContext, paramPageModel);
  }
  
  /**
   * Checks the bound page's content, but returns the view that setPage stored in pageContent. For
   * other content it returns null.
   */
  private View findCustomView()
  {
    if ((getPage().getContent() instanceof ViewPageItem)) {
      return pageContent.getCustomView();
    }
    return null;
  }
  
  @Override
  protected StatefulView createPageDrawable(Context paramContext)
  {
    // Every page drawable this view creates is a ChapterStateView.
    return new ChapterStateView(paramContext);
  }
  
  @Override
  public void drawPage(Canvas paramCanvas, boolean paramBoolean)
  {
    // With no page bound nothing is drawn, not even the base drawing.
    if (pageModel == null) {
      return;
    }
    if ((pageModel.getContent() instanceof ViewPageItem))
    {
      // View-backed pages only get an optional white background
      if (pageModel.getModel().getSettings().blankBackground)
      {
        Paint localPaint = (Paint)DisplayUtils.PaintPool.obtain();
        localPaint.setColor(-1);
        paramCanvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), localPaint);
        DisplayUtils.PaintPool.release(localPaint);
      }
      return;
    }
    // Pages that are not view-backed use the inherited rendering.
    super.drawPage(paramCanvas, paramBoolean);
  }
  
  @Override
  protected void bindPage(Page paramPage)
  {
    super.bindPage(paramPage);
    final ChapterCache localChapterCache = (ChapterCache)features.getPageInfo();
    // Progress is recorded only when the serial type matches this configured string.
    if (TextUtils.equals(localChapterCache.getSerialInfo().type, Strings.get("")))
    {
      SpanRange localSpanRange = (SpanRange)paramPage.getModel().getSelection().getPrimary();
      // The end point is captured for the UI-thread callback, and the start point resolves the
      // page label.
      final long l = localSpanRange.getEndPoint();
      final String label = ((PdfDocument)features).getPageLabel(localSpanRange.getStartPoint());
      if (!TextUtils.isEmpty(label)) {
        // readText runs on the ThreadPool, and record runs on the UI thread through UiThread.post.
        ThreadPool.execute(new Runnable()
        {
          @Override
          public void run()
          {
            final String value = localChapterCache.readText(label);
            UiThread.post(new Runnable()
            {
              @Override
              public void run()
              {
                if (!TextUtils.isEmpty(value)) {
                  try
                  {
                    // parseInt throws on non-numeric text such as "12a". The catch logs the book
                    // type, raw value and end point instead of propagating. The long end point is
                    // narrowed to int.
                    ProgressTracker.getInstance().record(localChapterCache, Integer.parseInt(value), (int)l);
                  }
                  catch (Exception localException)
                  {
                    Logger.getInstance().log(LogLevel.INFO, Strings.get(""), Strings.get(""), new Object[] { localChapterCache.getBookType(), value, Long.valueOf(l) });
                  }
                }
              }
            });
          }
        });
      }
    }
  }
  
  @Override
  public boolean hasCustomView()
  {
    return findCustomView() != null;
  }
  
  @Override
  public void showCustomView()
  {
    // Shows the same view that hasCustomView tests, taken from pageContent.
    if (findCustomView() != null) {
      features.addOverlayView(findCustomView());
    }
  }
  
  @Override
  public void draw(Canvas paramCanvas)
  {
    super.draw(paramCanvas);
    // Draws the page number centered in the drawable's bounds
    if ((pageModel != null) && (!(pageModel.getContent() instanceof ViewPageItem)) && (pageDrawable.isLoading()) && (pageDrawable.isVisible()) && (((!pageDrawable.getLabels().isEmpty()) || (pageDrawable.getDrawState() == 2)) && (!((PageCapabilities)pageDrawable).isStart())))
    {
      // Reached only for non-view pages whose drawable is loading and visible, has labels or draw
      // state 2, and is not a start page.
      Node2 localNode2 = (Node2)pageDrawable.getSelection();
      Paint localPaint = (Paint)DisplayUtils.PaintPool.obtain();
      localPaint.setColor(pageDrawable.getViewport().textColor);
      // Text size scales with the drawable, for example 500 px wide gives 100 px text.
      localPaint.setTextSize(pageDrawable.getBounds().width() / 5);
      // Converts the zero-based page to a 1-based label, so page 0 shows "1".
      DisplayUtils.drawText(paramCanvas, "" + (1L + localNode2.getStartPoint().getPage()), pageDrawable.getBounds(), 17, localPaint);
      DisplayUtils.PaintPool.release(localPaint);
    }
  }
  
  @Override
  public void setPage(Page paramPage)
  {
    super.setPage(paramPage);
    View localView;
    // Only ViewPageItem content supplies a view. A null page or other content yields null.
    if ((paramPage != null) && ((paramPage.getContent() instanceof ViewPageItem))) {
      localView = ((ViewPageItem)paramPage.getContent()).getView();
    } else {
      localView = null;
    }
    if (localView != null) {
      // The placeholder is GONE while an embedded view is shown and VISIBLE otherwise.
      placeholder.setVisibility(8);
    } else {
      placeholder.setVisibility(0);
    }
    // Detaches the view from the StatefulView that held it before, so it is not held by two
    // containers at once. The code assumes that parent is a StatefulView.
    if ((localView != null) && (localView.getParent() != null)) {
      ((StatefulView)localView.getParent()).setCustomView(null);
    }
    // Passing null clears any previously installed view.
    pageContent.setCustomView(localView);
  }
}
