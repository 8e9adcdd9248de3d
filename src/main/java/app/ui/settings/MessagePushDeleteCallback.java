/*
 * Handles the result of a message delete started by MessagePushDeleteAction, reaching the list
 * page and onFinish through that action.
 */
package app.ui.settings;

import android.widget.Toast;

import java.util.List;

import app.core.ui.scroll.AdEventSource;
import app.model.message.impl.BaseRequest;
import app.model.message.impl.LocalMessage;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.AppResources.StringRes;

class MessagePushDeleteCallback implements BaseRequest.DeleteCallback {

    final MessagePushDeleteAction action;
    final List messages;
    final AdEventSource progress;

    MessagePushDeleteCallback(MessagePushDeleteAction action, List items, AdEventSource pd) {
        this.action = action;
        messages = items;
        progress = pd;
    }

    @Override
    public void onDeleted(List<LocalMessage> deleted) {
        // The items removed are the ones sent for deletion, not the deleted list passed in, and
        // ArrayList.removeAll matches them by equality; when nothing was sent, the list is left
        // untouched.
        if (messages.size() > 0) {
            action.pushList.view.items.removeAll(messages);
            action.pushList.refresh(false);
        }
        // The count in the toast is the number of items requested for deletion.
        ToastUtil.makeText(action.pushList.getContext(),
                String.format(action.pushList.getResources().getString(
                        StringRes.personal__message_push_view__succeed), messages.size()),
                Toast.LENGTH_SHORT).show();
        progress.dismiss();
        if (action.onFinish != null) {
            action.onFinish.run();
        }
    }

    @Override
    public void onFailed(String error) {
        // On failure a toast is shown and nothing else happens.
        ToastUtil.makeText(action.pushList.getContext(),
                StringRes.personal__message_push_view__fail,
                Toast.LENGTH_SHORT).show();
    }
}
