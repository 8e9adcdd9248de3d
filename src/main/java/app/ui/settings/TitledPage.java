/*
 * Keeps at most one title view among the list's children. After each normal layout, it pushes
 * every other child down so that its top sits right under the title's measured height.
 */
package app.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.reader.ui.widget.LoadState;

/** A list under a title view: the title stays at the top and the rows start below it. */
public class TitledPage extends LoadState {
    private View titleView = null;

    public TitledPage(Context context) {
        super(context);
    }

    public void setTitleView(View view) {
        // The old title is removed first, so a replaced title does not stay attached under the new
        // one.
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public View getTitleView() {
        return titleView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = titleView == null ? 0 : titleView.getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != titleView) {
                // Offsetting by height minus the current top moves each child's top to exactly
                // height. For example, a child at top 0 under a 48 px title moves down 48.
                child.offsetTopAndBottom(height - child.getTop());
            }
        }
    }
}
