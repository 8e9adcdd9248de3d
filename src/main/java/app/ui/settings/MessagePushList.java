/*
 * List page for the message screen, built on ShelfListPage with its title bar and footer hidden.
 * The constructor styles the list and attaches the click and long-press listeners and a
 * MessagePushAdapter, each of which reaches back to this page and to the owning MessagePushView.
 * loadPage starts an asynchronous message load whose callback appends to the view's items.
 * showDeleteConfirm opens the dialog that drives deletion of the checked rows.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import com.duokan.reader.ReaderEnv;

import app.bookshelf.explorer.ShelfController;
import app.push.mipush.PushManager;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.RowDivider;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.StringRes;
import framework.page.FeatureHost;
import app.core.ui.scroll.DisplayUtils;

class MessagePushList extends ShelfListPage {
    final MessagePushView view;
    public MessagePushList(MessagePushView view, Context context, ShelfController controller) {
        super((Context) context, controller);
        this.view = view;
        titleBar.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        // The divider is inset 3 dp on the left only.
        listView.setRowDivider(new InsetDrawable(new RowDivider(getResources().getColor(ColorRes.general__shared__e9e9e9)), DisplayUtils.dpToPx(getContext(), 3), 0, 0, 0));
        setBackgroundColor(getContext().getResources().getColor(ColorRes.general__shared__ff6518));
        ReaderFeature reader = FeatureHost.from(getContext()).queryFeature(ReaderFeature.class);
        // Side padding is 15 dp in the HD environment and 10 dp otherwise; bottom padding follows
        // the reader theme, or is 0 when no ReaderFeature is available.
        if (ReaderEnv.get().forHd()) {
            int padding = DisplayUtils.dpToPx(getContext(), 15);
            listView.setContentPadding(padding, 0, padding, reader == null ? 0 : reader.getTheme().getPagePaddingBottom());
        } else {
            int padding = DisplayUtils.dpToPx(getContext(), 10);
            listView.setContentPadding(padding, 0, padding, reader == null ? 0 : reader.getTheme().getPagePaddingBottom());
        }

        listView.setOnItemClickListener(new MessagePushItemClickListener(this, view));
        listView.setOnItemLongPressListener(new MessagePushLongPressListener(this, view));
        setAdapter(new MessagePushAdapter(this, view));

    }

    /**
     * The callback keeps size and last, so it can tell a first page (both 0), which replaces the
     * list, from a later page, which is appended.
     */
    final void loadPage(int size, long last) {
        PushManager.getInstance().loadMessages(size, last, new MessagePushLoadCallback(this, size, last));
    }

    @Override
    public void disablePullRefresh() {
        listView.setPullDownRefreshEnabled(false);
    }

    public void showDeleteConfirm(final Runnable r) {
        ActionDialog dialog = new ActionDialog(getContext());
        dialog.setMessage(StringRes.personal__message_push_view__delete_multiple);
        dialog.setNegativeButton(StringRes.general__shared__cancel);
        dialog.setPositiveButton(StringRes.general__shared__ok);
        dialog.setCancelOnBack(true);
        dialog.setCancelOnTouchOutside(false);
        dialog.setListener(new MessagePushDeleteAction(this, r));
        dialog.show();
    }

    @Override
    public void enablePullRefresh() {
        listView.setPullDownRefreshEnabled(true);
    }
}
