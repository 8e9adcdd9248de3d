/*
 * Wraps one horizontal LinearLayout in a horizontal scroll view, so tools added one after another
 * form a single row that scrolls sideways; each tool method reads or changes that inner row, while
 * the padding methods split between the scroll view itself and the row.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** A row of tools that scrolls sideways, with arrows that show where more tools lie. */
public class ArrowScrollBar extends HorizontalScrollView {
    /**
     * The scroll view's direct child; setContent and removeAllTools empty it, so setContent drops
     * any tools added before it.
     */
    private final LinearLayout tools;
    private int scrollLeftResource = 0;
    private int scrollRightResource = 0;

    public ArrowScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tools = new LinearLayout(context);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        addView(tools);
    }

    public void setScrollLeftResource(int resId) {
        scrollLeftResource = resId;
    }

    public void setScrollRightResource(int resId) {
        scrollRightResource = resId;
    }

    public void addTool(View view) {
        tools.addView(view);
    }

    public int getToolCount() {
        return tools.getChildCount();
    }

    /**
     * Pads the scroll view around the row, whereas setToolsPadding pads inside the row.
     */
    public void setContentMargins(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    /** The view scrolled across in place of the tools. */
    public void setContent(View view) {
        tools.removeAllViews();
        tools.addView(view);
    }

    public void removeAllTools() {
        tools.removeAllViews();
    }

    public void setToolsPadding(int left, int top, int right, int bottom) {
        tools.setPadding(left, top, right, bottom);
    }

    public View getToolView(int index) {
        return tools.getChildAt(index);
    }
}
