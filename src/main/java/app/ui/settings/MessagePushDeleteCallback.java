package app.ui.settings;

import android.widget.Toast;

import java.util.List;

import app.model.message.impl.MessageStore;
import app.reader.ui.widget.ToastUtil;
import app.res.AppResources.StringRes;
import app.ui.common.CommonDialog;

class MessagePushDeleteCallback implements MessageStore.DeleteCallback {

    final MessagePushDeleteAction action;
    final List messages;
    final CommonDialog progress;

    MessagePushDeleteCallback(MessagePushDeleteAction action, List items, CommonDialog pd) {
        this.action = action;
        messages = items;
        progress = pd;
    }

    @Override
    public void onDeleteSuccess() {
        if (messages.size() > 0) {
            action.pushList.view.items.removeAll(messages);
            action.pushList.updateView(false);
        }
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
    public void onDeleteFail(String error) {
        ToastUtil.makeText(action.pushList.getContext(),
                StringRes.personal__message_push_view__fail,
                Toast.LENGTH_SHORT).show();
    }
}
