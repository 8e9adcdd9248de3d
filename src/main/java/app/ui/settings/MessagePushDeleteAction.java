/*
 * Runs the delete confirmed in the dialog opened by MessagePushList.showDeleteConfirm. It opens a
 * progress dialog, gathers the checked entries that are MessageItem objects and hands them to
 * PushManager. MessagePushDeleteCallback then updates the list, dismisses the dialog and runs
 * onFinish. Cancelling does nothing.
 */
package app.ui.settings;

import java.util.ArrayList;
import java.util.List;

import app.push.mipush.MessageItem;
import app.push.mipush.PushManager;
import app.reader.ui.widget.ProgressDialog2;
import app.core.dialog.ConfirmDialog;
import app.reader.res.AppResources.StringRes;

class MessagePushDeleteAction implements ConfirmDialog.FlowTaskListener {
    final MessagePushList pushList;
    final Runnable onFinish;

    MessagePushDeleteAction(MessagePushList list, Runnable r) {
        pushList = list;
        onFinish = r;
    }

    @Override
    public void onConfirm(ConfirmDialog actionDialog) {
        ProgressDialog2 pd = ProgressDialog2.create(
                pushList.getContext(),
                "",
                pushList.getResources().getString(StringRes.personal__message_push_view__deleting),
                true,
                true);

        // Checked items come back as Object; only MessageItem instances are kept, so the delete
        // request and the later removal from the list use the same entries.
        List<Object> items2 = pushList.getAdapter().getCheckedItems();
        List<MessageItem> items = new ArrayList<>();
        for (Object o : items2) {
            if (o instanceof MessageItem) {
                items.add((MessageItem) o);
            }
        }
        PushManager.getInstance().deleteMessages(items, new MessagePushDeleteCallback(this, items, pd));
    }

    @Override
    public void onCancel(ConfirmDialog actionDialog) {

    }
}
