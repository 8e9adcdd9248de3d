/*
 * A frame that turns its page handle, plus an optional custom view, into a numeric page state and
 * shows or hides a placeholder to match. setModel recomputes that state, and setState applies it
 * only when it differs from the current one. While attached to a window, each instance sits in a
 * shared static list. Text size and colours come from a feature looked up through the context.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedList;

import framework.page.FeatureHost;
import app.pdf.layout.page.PageHandle;
import app.book.model.PageResult;

public class StatefulView extends FrameLayout {
	/**
	 * Shared by all instances: onAttachedToWindow adds each view and onDetachedFromWindow removes
	 * it.
	 */
	protected static final LinkedList<StatefulView> attachedViews = new LinkedList<StatefulView>();
	protected PageHandle model = null;
	protected PageResult state = new PageResult(0);
	private View placeholder = null;
	private View customView = null;
	protected final PdfPageView settings;
	
	public StatefulView(Context context) {
		super(context);
		
		// Looked up once here. The text size and colour getters read it with no null check.
		settings = FeatureHost.from(getContext()).queryFeature(
				PdfPageView.class);
	}
	
	public final void attachCustomView(View v, LayoutParams params) {
		// Passing the same view again does nothing, and passing null only removes the current
		// custom view. Neither case recomputes the state.
		if (customView == v)
			return;

		if (customView != null) {
			removeView(customView);
			customView = null;
		}

		customView = v;
		if (customView != null)
			addView(customView, params);
	}

	public final void setCustomView(View v) {
		attachCustomView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public final void setModel(PageHandle newv) {
		if (model != newv) {
			model = newv;
			// A changed handle first passes through code 0, which shows the placeholder before the
			// computed state is applied.
			setState(new PageResult(0));
		}
		
		setState(computeState());
	}

	protected final void setState(PageResult newState) {
		// When PageResult.isSame reports a match, applyState is skipped, so repeated setModel
		// calls do no view work.
		if (PageResult.isSame(state, newState))
			return;

		state = newState;
		applyState();
	}

	protected void applyState() {
		// Codes 1, 3 and 5 hide the placeholder; every other code shows it.
		switch (state.statusCode) {
		case 1:
		case 3:
		case 5:
			hidePlaceholder();
			break;

		default:
			showPlaceholder();
			break;
		}
	}
	
	/**
	 * The checks run in priority order: a custom view gives 5, no handle 0, not visible 1, not
	 * loading 2, expanded with a draw state other than 1 also 2, a non-empty selection 4, and
	 * anything else 3. Example: a visible, loading, unexpanded handle with an empty selection
	 * yields 3, which hides the placeholder.
	 */
	protected PageResult computeState() {
		if (customView != null)
			return new PageResult(5);
		if (model == null)
			return new PageResult(0);
		if (!model.isVisible())
			return new PageResult(1);
		if (!model.isLoading())
			return new PageResult(2);
		if (model.isExpanded() && model.getDrawState() != 1)
			return new PageResult(2);
		if (!model.getSelection().isEmpty())
			return new PageResult(4);
		
		return new PageResult(3);
	}

	protected void hidePlaceholder() {
		if (placeholder != null)
			placeholder.setVisibility(View.INVISIBLE);
	}

	protected void showPlaceholder() {
		hidePlaceholder();

		// The placeholder is created on first need and then reused. Because it is added at that
		// point, it lies above any child added before it.
		if (placeholder == null) {
			placeholder = new FrameLayout(getContext());
			placeholder.setBackgroundDrawable(new PlaceholderDrawable(getContext()));
			addView(placeholder, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		placeholder.setVisibility(View.VISIBLE);
		placeholder.invalidate();
	}
	
	public void onContentChanged() {
	}
	
	public final View getCustomView() {
		return customView;
	}
	
	public final boolean isBlank() {
		// A hidden view, a missing handle or a handle that is not loading counts as blank.
		// Otherwise a non-empty selection makes it non-blank, and with an empty selection only a
		// custom view does.
		if(getVisibility() != View.VISIBLE)
			return true;
		if(model == null || !model.isLoading())
			return true;
		
		if(!model.getSelection().isEmpty())
			return false;
		
		return (customView == null);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		attachedViews.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		attachedViews.remove(this);
	}
	
	public void setInteractive(boolean interactive) {
	}
	
	protected final PageResult getState() {
		return state;
	}
	
	public final void refresh() {
		// Reapplies the stored state without recomputing it from the handle.
		applyState();
	}
	
	protected int getTextSize() {
		return settings.getViewHeight();
	}
	
	protected int getTextColor() {
		// When a custom or theme text colour is set, the feature's getViewWidth value is used as
		// the colour; otherwise a fixed dark grey is used.
		return (settings.hasCustomTextColor() || settings.hasThemeTextColor()) ? settings.getViewWidth() : 0xff333333;
	}
	
	protected int getSubTextColor() {
		return (settings.hasCustomTextColor() || settings.hasThemeTextColor()) ? settings.getViewWidth() : 0xff666666;
	}
}
