package app.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.bookshelf.explorer.ShelfController;
import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.mode.BookshelfMode;

/**
 * A list page of books picked for its controller's step: a divider under the title, and under the
 * list the edit bar, shown while picking, whose button runs the step on the books picked (then
 * picking ends). A tap on a book while picking checks it, a long press starts picking.
 */
public class BaseListPage extends ShelfListPage {
    protected final View divider;
    protected final EditBar editBar;

    public BaseListPage(Context context, ShelfController controller) {
        super(context, controller);
        divider = new View(context);
        divider.setBackgroundColor(0x1f000000);
        // Index 1 puts the divider right after the first child, one pixel high, in black at 0x1f
        // alpha (31 of 255, about 12%).
        addView(divider, 1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        editBar = new EditBar(context);
        // Added last, so the bar sits under the list; 48dp high.
        addView(editBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dp(context, 48)));
        // Sets the bar's state at once, so it starts hidden unless an adapter is set and the mode
        // is Edit.
        editBar.refreshState();
    }

    /** The page is shown. */
    public void onShow() {
    }

    /** The page is hidden. */
    public void onHide() {
    }

    @Override
    public void setShown(boolean shown) {
        super.setShown(shown);
        // The hooks run after the superclass has taken the new state.
        if (shown) {
            onShow();
        } else {
            onHide();
        }
    }

    /** Whether the list keeps its pull-down refresh while the page is hidden. */
    protected boolean canPullDown() {
        return false;
    }

    /** A tap on a book while picking: checked or not. */
    protected void toggleItem(int group, int child) {
        // Order matters: the page's check changes first, then the controller hears of it, then the
        // bar reads the new count.
        onChildClick(group, child);
        controller.onItemClick(group, child);
        editBar.refreshState();
    }

    /** A long press on a book: picking starts (if not yet) and the book is checked or not. */
    protected void onItemLongClick(int group, int child) {
        // Same order as a tap: the page checks the book first, then the controller starts picking,
        // then the bar follows.
        toggleChild(group, child);
        controller.onItemLongClick(group, child);
        editBar.refreshState();
    }

    @Override
    public void reset() {
        super.reset();
        editBar.refreshState();
    }

    /** The bar of the step while picking: the controller's key (or "remove") runs it. */
    public class EditBar extends TextButton {
        public EditBar(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller runs the step; picking ends, through reset, only once the
                    // step has finished.
                    controller.runOnFinish(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                        }
                    });
                }
            });
        }

        /** Shown while picking, with the step's name; selected while a book is checked. */
        public void refreshState() {
            // With no adapter there is nothing to pick, so the bar stays hidden.
            boolean picking = getAdapter() != null && getViewMode() == BookshelfMode.Edit;
            setVisibility(picking ? VISIBLE : GONE);
            String key = controller.getKey();
            // A controller with no key of its own falls back to the shared "remove" text.
            setText(key != null ? key : getContext().getString(AppResources.StringRes.general__shared__remove));
            // Selected only while picking and with at least one book checked.
            setSelected(picking && getSelectedCount() > 0);
        }
    }
}
