/*
 * Handles taps on message rows. In edit mode a tap toggles the row's selection in group 0.
 * Otherwise the tapped item is opened through ReaderFeature navigation. A push message goes either
 * to its action URL or is passed as the message itself. A local message opens only when it carries
 * text to navigate to.
 */
package app.ui.settings;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.model.message.impl.TextMessage;
import app.push.mipush.MessageItem;
import app.push.mipush.PushManager;
import app.push.mipush.PushMessage;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.ToastUtil;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.res.AppResources.StringRes;
import framework.page.FeatureHost;
import app.core.ui.scroll.AdapterView2;
import app.reader.core.util.Strings;

class MessagePushItemClickListener implements AdapterView2.ItemClickListener {
    final MessagePushList pushList;
    final MessagePushView view;

    MessagePushItemClickListener(MessagePushList list, MessagePushView view) {
        pushList = list;
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView2 parent, View view, int position) {
        if (pushList.getViewMode() == BookshelfMode.Edit) {
            pushList.onChildClick(0, position);
        } else {
            MessageItem messageItem = (MessageItem) pushList.getAdapter().getItem(position);
            if (messageItem.message != null) {
                PushMessage message = messageItem.message;
                // A push message opens only if it has no end time (0) or an end time still ahead,
                // and it also needs a non-empty action parameter. Otherwise the expired toast is
                // shown, including for an unexpired message whose parameter is empty.
                if ((message.getEndTime() == 0 || message.getEndTime() > System.currentTimeMillis())
                        && !TextUtils.isEmpty(message.getActionParamString())) {
                    // Marking as read happens before the navigation call, for both message types.
                    PushManager.getInstance().markAsRead(message);
                    ReaderFeature feature =
                            FeatureHost.from(pushList.getContext()).queryFeature(ReaderFeature.class);
                    if (message.getMessageType() == PushMessage.MessageType.URL) {
                        feature.navigate(
                                message.getActionUrl(),
                                null,
                                true,
                                null
                        );
                    } else {
                        // Non-URL messages pass the PushMessage object as the second argument in
                        // place of a URL.
                        feature.navigate(
                                Strings.nullToEmpty(""),
                                message,
                                true,
                                null
                        );
                    }
                } else {
                    ToastUtil.makeText(pushList.getContext(), StringRes.personal__message_push_view__expired, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Local entries that fail the type and payload check below do nothing on tap.
                if (messageItem.info != null) {
                    // Local messages of type 13 navigate to the text they carry
                    if (messageItem.info.type == 13 && messageItem.info.payload instanceof TextMessage) {
                        TextMessage m = (TextMessage)messageItem.info.payload;
                        ReaderFeature feature =
                                FeatureHost.from(pushList.getContext()).queryFeature(ReaderFeature.class);
                        feature.navigate(
                                m.text,
                                null,
                                true,
                                null
                        );
                    }
                }
            }
        }
    }
}
