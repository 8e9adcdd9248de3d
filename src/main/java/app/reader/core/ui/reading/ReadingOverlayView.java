/*
 * A page overlay that shows a file entry through one PresenterPageView, with an indicator layer
 * drawn over it and a stack of callout text above a callout indicator. When the presenter zooms to
 * a part, the matching callout is shown and each OverlayStepListener gets the index; page
 * selection and postRunnable reset both to -1. The presenter comes from createPageView and is
 * shared with the indicator layer, the callout indicator and getPresenter.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.LinkedList;

import app.core.ui.scroll.ListView2;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.PageItem;

public class ReadingOverlayView extends AnnotationData {

    private PresenterPageView presenter;
    private final MultiCalloutLayout calloutView;
    /**
     * Notified in insertion order; duplicates are kept and nothing removes them.
     */
    private final LinkedList<OverlayStepListener> overlayListeners = new LinkedList<OverlayStepListener>();
	private final PageIndicatorLayout overlayLayer;

    public ReadingOverlayView(Context context, Page page, FileEntry annotation ,
							  Rect pageRect) {
        super(context, page, pageRect, annotation);

        // ViewGroups skip their own drawing by default; this turns it on.
        setWillNotDraw(false);

		// Creates the presenter unless createPageView already did, and reuses it otherwise.
		presenter = (PresenterPageView)createPageView(annotation);
		overlayLayer = new PageIndicatorLayout(context, annotation, presenter);
		addView(overlayLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		presenter.setTopLayerAssistant(overlayLayer);

        final CalloutIndicatorView calloutIndicatorView = new CalloutIndicatorView(context, annotation.getCalloutCount(), presenter);
        calloutIndicatorView.setShowInFullScreen(true);

        calloutView = new MultiCalloutLayout(context);
        calloutView.setMultiCallout(annotation);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(calloutView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(calloutIndicatorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        addOverlayView(linearLayout, null);
        addOverlayView(calloutIndicatorView);

	    // Scrolling changes what lies under the indicator layer, so it is redrawn on every scroll
	    // and scroll state change.
	    presenter.setOnScrollListener(new ListView2.ScrollPositionListener() {
		    @Override
		    public void onViewScrollStateChanged(ListView2 view, ListView2.ScrollState oldScrollState,
		                                ListView2.ScrollState newScrollState) {
			    overlayLayer.invalidate();
		    }

		    @Override public void onViewScrolled(ListView2 view, boolean value) {
			    overlayLayer.invalidate();
		    }
	    });
    }

    private void notifyOverlayListeners(int step) {
        for (OverlayStepListener l : overlayListeners) {
            l.onStep(step);
        }
    }

    @Override
    public BasePageView createPageView(PageItem pageItem) {
        // Created only once; the page item must be a FileEntry, and later calls return the same
        // presenter whatever item they pass.
        if(presenter == null)
            presenter = new PresenterPageView(getContext(), (FileEntry) pageItem) {
                @Override
                public void onPageZoomed(int index, float scale, float tx, float ty) {
                    super.onPageZoomed(index, scale, tx, ty);

                    // The callout follows the zoom only when the entry has multiple callouts, but
                    // listeners always get the index.
                    if (hasMultiCallout()) {
                        calloutView.showCallout(index);
                    }
                    notifyOverlayListeners(index);
                }
            };
        return presenter;
    }

    @Override
    public void onPageSelected(int index, boolean isTapSelect) {
        super.onPageSelected(index, isTapSelect);
        notifyOverlayListeners(-1);
        calloutView.showCallout(-1);
    }

    @Override
    public void postRunnable(Runnable action) {
        // The reset to -1 happens now, not when the queued action runs.
        presenter.postOnLayout(action);
        notifyOverlayListeners(-1);
        calloutView.showCallout(-1);
    }

    public void addOverlayListener(OverlayStepListener listener){
        overlayListeners.add(listener);
    }

    public PositionCalculator getPresenter() {
        return presenter;
    }

    @Override
    public float getZoomFactor() {
        // Zoom relative to the minimum: 3.0 with a minimum of 1.5 reports 2.0.
        return presenter.getZoomFactor()/presenter.getMinZoomFactor();
    }
}
