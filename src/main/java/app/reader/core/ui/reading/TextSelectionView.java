/*
 * Overlay frame for text selection that holds a magnifier and a toolbar panel; the panel is added
 * last, so it draws on top. show() displays the magnifier for two points and closes the panel.
 * showSelectionRects() hides the magnifier, gathers the selected text and opens the panel, whose
 * open and close callbacks apply and reset highlights for the given rects. Toolbar clicks go to
 * the SelectionController.Listener passed in. On detach, the panel's collected event parameters
 * are reported and cleared.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.duokan.reader.DkApp;

import java.util.HashMap;

import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.Range;
import app.reader.core.util.Strings;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class TextSelectionView extends FrameLayout {
  private final MagnifierView selectionView;
  private final TtsPanel menuController;
  private boolean highlightEnabled = false;

  public TextSelectionView(Context context, final SelectionController.Listener listener) {
    super(context);

    selectionView = new MagnifierView(DkApp.get().noDensityScaleContext(context));
    // The context's feature host must be a PageHost for this cast to succeed.
    menuController = new TtsPanel((PageHost) FeatureHost.from(context), new BaseToolbar.BaseToolbarListener() {
      @Override
      public void onCopyClick() {
        // Copy is the only action that closes the panel itself before notifying the listener; the
        // others leave it open.
        menuController.dismiss();
        listener.onCopy();
      }

      @Override
      public void onShareClick() {
        listener.onShare();
      }

      @Override
      public void onNoteClick() {
        listener.onNote();
      }

      @Override
      public void onHighlightClick() {
        listener.onHighlight();
      }

      @Override
      public void onSearchClick() {
        listener.onSearch();
      }

      @Override
      public void onDictionaryClick() {
        listener.onDictionary();
      }

      @Override
      public void onTranslateClick() {
        listener.onTranslate();
      }

      @Override
      public void onDeleteClick() {
        listener.onDelete();
      }

      @Override
      public void onFirstColorClick() {
        // The four color buttons map to indices 0 to 3 in order.
        listener.onColorSelected(0);
      }

      @Override
      public void onSecondColorClick() {
        listener.onColorSelected(1);
      }

      @Override
      public void onThirdColorClick() {
        listener.onColorSelected(2);
      }

      @Override
      public void onFourthColorClick() {
        listener.onColorSelected(3);
      }
    });

    addView(selectionView);
    addView(menuController.getContentView());
    // The magnifier stays hidden until show() is called.
    selectionView.setVisibility(View.INVISIBLE);
    setBackgroundColor(Color.TRANSPARENT);
  }

  private PdfPageView getReaderFeature() {
    return FeatureHost.from(getContext()).queryFeature(PdfPageView.class);
  }

  public void hide() {
    selectionView.setVisibility(View.INVISIBLE);
    menuController.dismiss();
  }

  public void show(View pageView, Point start, Point end) {
    selectionView.setVisibility(View.VISIBLE);
    selectionView.setSourceView(pageView);
    selectionView.setPoints(start, end);
    selectionView.invalidate();
    // Closing the panel keeps the magnifier and the menu from being visible together.
    menuController.dismiss();
  }

  public void setHighlightEnabled(boolean enabled) {
    // This is only read by the next showSelectionRects call; a panel already open keeps the value
    // it was given.
    this.highlightEnabled = enabled;
  }

  public void showSelectionRects(final Rect[] rects) {
    selectionView.setVisibility(View.INVISIBLE);

    PdfPageView pageView = getReaderFeature();
    PageHandle page = pageView.getCurrentTile();
    // The reader feature must also be a BookReaderView to reach its selection controller.
    Range range = ((BookReaderView) pageView).getSelectionController().getRange();
    // text inside the current page comes from the page, otherwise from the whole document
    final String text = page.getSelection().intersect(range) ? page.textOf(range) : ((PageRange) pageView.getDocument()).extractText(range);

    // The same rects array sets the highlights when the panel opens and resets them when it
    // closes.
    menuController.display(text, highlightEnabled, new ReaderPanels.DisplayMode() {
      @Override
      public void onOpened() {
        menuController.setHighlights(rects);
      }

      @Override
      public void onClosed() {
        menuController.resetHighlights(rects);
      }
    });
  }

  public boolean isAttached() {
    // True once the view is added to any parent, even before that parent is attached to a window.
    return getParent() != null;
  }

  @Override
  protected void onDetachedFromWindow() {
    // report the collected menu statistics once, then reset them
    try {
      HashMap speekInfoMap = menuController.getEventParams();
      if (speekInfoMap.get(Strings.decode("")) == Strings.decode("") && !speekInfoMap.containsKey(Strings.decode(""))) {
        speekInfoMap.put(Strings.decode(""), Strings.decode(""));
      }
      // The event is logged only when one particular key is present.
      if (speekInfoMap.containsKey(Strings.decode(""))) {
        app.client.reader.stats.Analytics.getInstance().logEventMap(Strings.decode(""), speekInfoMap);
      }
      // Clearing the map means the next report starts with no leftover parameters.
      menuController.getEventParams().clear();
    } catch (Throwable t) {

    }
    // Any Throwable from the reporting above is swallowed, so this super call always runs.
    super.onDetachedFromWindow();
  }

}
