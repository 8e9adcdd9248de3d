/*
 * Bottom menu bar for PDF reading, built on ReadingMenuBottomView and its readerFeature. Its
 * buttons switch between fixed and reflowed layout, open a clipping panel that writes clip
 * rectangles back to the reader, and open a view-type page built once in the constructor. Every
 * button logs an analytics event. The layout and clip buttons run their change through
 * runMenuAction, while the view-type button shows its page directly. onAttachToStub picks which
 * buttons appear from the current layout mode, and refreshMenuState sets the clip button's state
 * before the base class refreshes the rest.
 */
package app.reader.core.ui.reading;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import app.reader.res.AppResources.DrawableIds;
import framework.page.BasePage;
import framework.page.PageHost;

class PdfReadingMenuBottomView extends ReadingMenuBottomView {
  private final View pdfModeView;
  private final View batteryView;
  private final View viewTypeView;
  private final View optionsView;
  private final TextView fixedPageNumView;
  private final BasePage basePage;

  public PdfReadingMenuBottomView(PageHost host) {
    super(host);

    pdfModeView = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view_pdf__mode);
    batteryView = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__clip);
    viewTypeView = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__viewtype);
    optionsView = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__options);
    fixedPageNumView = (TextView) findViewById(AppResources.IdRes.reading__reading_menu_view_pdf__fixed_page_num);
    // The same page instance is shown on every view-type click.
    basePage = new PdfViewTypeView(getContext());

    pdfModeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The click flips the current mode: fixed layout becomes reflowed, and any other mode
        // becomes fixed.
        if (readerFeature.isFixedLayout()) {
          Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
          runMenuAction(new Runnable() {
            @Override
            public void run() {
              readerFeature.setFixedLayout(false);
            }
          });
        } else {
          Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
          runMenuAction(new Runnable() {
            @Override
            public void run() {
              readerFeature.setFixedLayout(true);
            }
          });
        }
      }
    });
    batteryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
        runMenuAction(new Runnable() {
          @Override
          public void run() {
            // The clip panel is pushed as a half page through ReaderFeature. Its listener applies
            // each clip change to readerFeature straight away.
            getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(new PdfClipView(getContext(), readerFeature, new PdfClipView.ClipListener() {
              @Override
              public void onClear() {
                // a single empty rect removes the clipping
                readerFeature.setClipRects(new RectF[]{new RectF()});
              }

              @Override
              public void onClipChanged(RectF[] rects) {
                readerFeature.setClipRects(rects);
              }
            }), null);
          }
        });
      }
    });
    viewTypeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the other buttons, this one shows its page without runMenuAction, and it logs the
        // event after showing.
        showPage(basePage);
        Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
      }
    });
  }

  protected View getPageNumView() {
    return fixedPageNumView;
  }

  @Override
  protected void showPage(BasePage page) {
    // INVISIBLE rather than GONE keeps the number's space in the layout while another page is
    // shown.
    fixedPageNumView.setVisibility(View.INVISIBLE);
    super.showPage(page);
  }

  @Override
  protected View createContentView() {
    return inflate(AppResources.LayoutIds.reading__reading_menu_view_pdf, null);
  }

  @Override
  protected void refreshMenuState() {
    if (readerFeature.isFixedLayout()) {
      // Only in fixed layout, where the clip button is visible, is it marked selected when the
      // view settings report no zero offset region. In reflowed mode its state is left unchanged.
      batteryView.setSelected(!readerFeature.getViewSettings().hasZeroOffsetRegion());
    }
    super.refreshMenuState();
  }

  @Override
  protected void onAttachToStub() {
    super.onAttachToStub();

    // Selected means reflowed layout is active.
    pdfModeView.setSelected(!readerFeature.isFixedLayout());
    // Fixed layout shows the clip and view-type buttons and hides options; reflowed layout shows
    // only options among the three.
    if (readerFeature.isFixedLayout()) {
      batteryView.setVisibility(View.VISIBLE);
      optionsView.setVisibility(View.GONE);
      viewTypeView.setVisibility(View.VISIBLE);
      // Uses the single-page icon for any scroll mode other than VSCROLL and the scroll icon for
      // VSCROLL, drawn above the text. The cast needs the view-type view to be a TextView in the
      // layout.
      Drawable d = getResources().getDrawable(readerFeature.getViewSettings().getScrollMode() != AnimationType.VSCROLL ? DrawableIds.reading__reading_menu_bottom_view_pdf__single_page : AppResources.DrawableIds.reading__reading_menu_bottom_view_pdf__scroll);
      ((TextView) viewTypeView).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    } else {
      batteryView.setVisibility(View.GONE);
      optionsView.setVisibility(View.VISIBLE);
      viewTypeView.setVisibility(View.GONE);
    }
  }

}
