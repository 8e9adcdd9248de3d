/*
 * Stacks two full-size layers in one frame: an overlay that places caller-supplied views at given
 * rectangles, and an annotation layer drawn above it. show feeds both layers, and clear empties
 * both.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class AnnotationContainer extends FrameLayout {
	private final Overlay overlay;
	private final AnnotationLayer content;
	
	public AnnotationContainer(Context context) {
		super(context);
		
		overlay = new Overlay(context);
		content = new AnnotationLayer(context);
		
		// The overlay is added first, so the annotation layer is drawn over it and gets touches
		// before it.
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		setClipChildren(false);
	}
	
	public void clear() {
		content.clearAnnotations();
		overlay.removeAllViews();
	}
	
	public void show(AnnotationData data, View v, Rect anchor) {
		content.showAnnotation(data);
		// The anchored view is optional: the annotation data is shown even when the view or the
		// rectangle is null.
		if(v != null && anchor != null)
			overlay.addAt(v, anchor);
	}
	
	private static class Overlay extends FrameLayout {
		Overlay(Context context) {
			super(context);
		}
		
		public void addAt(View v, Rect anchor) {
			// Example: an anchor of (10,20)-(110,70) gives a 100x50 view placed 10 px from the
			// left and 20 px from the top of the overlay.
			LayoutParams params = new LayoutParams(anchor.width(), anchor.height());
			params.leftMargin = anchor.left;
			params.topMargin = anchor.top;
			addView(v, params);
		}
	}
}
