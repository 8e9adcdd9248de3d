/*
 * Feeds the message list from the items list held by MessagePushView, presenting it as a single
 * group whose children are those items by index. Each row shows either a pushed message or a local
 * message, with a check box only in edit mode. Refresh restarts loading with loadPage(0, 0), which
 * MessagePushLoadCallback treats as a first page and uses to clear the list. onLoaded asks for the
 * next page, using as its cursor the count of local entries and the receive time of the push
 * message nearest the end of the list.
 */
package app.ui.settings;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.bookshelf.explorer.CheckableAdapter;
import app.model.message.impl.LocalMessage;
import app.push.mipush.MessageItem;
import app.push.mipush.PushMessage;
import app.reader.ui.widget.EmptyView;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.mode.BookshelfMode;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.StringRes;

class MessagePushAdapter extends CheckableAdapter {
    final MessagePushList pushList;
    final MessagePushView view;

    MessagePushAdapter(MessagePushList list, MessagePushView view) {
        pushList = list;
        this.view = view;
    }

    @Override
    public View createEmptyView(View convertView, ViewGroup parent) {
        EmptyView emptyView = new EmptyView(pushList.getContext());
        emptyView.setIcon(DrawableIds.personal__no_message_icon);
        emptyView.setTitle(StringRes.personal__message_empty_view__no_notification);
        emptyView.setDescription(StringRes.personal__message_empty_view__no_notification_description);
        return emptyView.build();
    }

    @Override
    protected void onLoadStart() {
    }

    @Override
    protected int getGroupCount() {
        return 1;
    }

    @Override
    protected int getChildCount(int groupPosition) {
        // The single group holds every item, so child positions equal list indexes, which
        // isChildChecked(0, dataIndex) below relies on.
        return getCount();
    }

    @Override
    public int getCount() {
        return pushList.view.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returning the MessageItem itself means getCheckedItems yields MessageItem objects, and
        // MessagePushDeleteAction filters for exactly those.
        return getMessage(position);
    }

    public MessageItem getMessage(int position) {
        return pushList.view.items.get(position);
    }

    @Override
    public View getView(final int dataIndex, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field below is set in both branches so no text,
        // state or check mark carries over from the row's previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(pushList.getContext()).inflate(app.reader.res.AppResources.LayoutIds.personal__message_push_item_view, parent, false);
        }

        MessageItem messageItem = getMessage(dataIndex);

        View stateView = convertView.findViewById(app.reader.res.AppResources.IdRes.personal__message_push_item_view__state);

        TextView pubTimeView = (TextView) convertView.findViewById(app.reader.res.AppResources.IdRes.personal__message_push_item_view__pub_time);

        TextView nameView = (TextView) convertView.findViewById(app.reader.res.AppResources.IdRes.personal__message_push_item_view__name);

        TextView descView = (TextView) convertView.findViewById(app.reader.res.AppResources.IdRes.personal__message_push_item_view__desc);

        if (messageItem.message != null) {
            PushMessage message = messageItem.message;
            if (TextUtils.isEmpty(message.getMessageTitle())) {
                nameView.setText(app.reader.res.AppResources.StringRes.personal__message_push_item_view__name);
            } else {
                nameView.setText(message.getMessageTitle());
            }
            // An end time of 0 means the message never expires; otherwise the state view is
            // enabled only while the end time is still ahead of the current time.
            if (message.getEndTime() != 0) {
                stateView.setEnabled(message.getEndTime() > System.currentTimeMillis());
            } else {
                stateView.setEnabled(true);
            }

            pubTimeView.setText(TimeFormatter.format(pushList.getContext(), message.getReceivedDate().getTime()));

            descView.setText(message.getMessageContent());
        } else {
            // Items without a push message are read through their local info; its timestamp is
            // multiplied by 1000L to match the millisecond values used for push messages, keeping
            // the product in long arithmetic.
            LocalMessage info = messageItem.info;
            nameView.setText(info.title);
            stateView.setEnabled(true);
            descView.setText(info.content);
            pubTimeView.setText(TimeFormatter.format(convertView.getContext(), info.getTimestamp() * 1000L));
        }

        CheckBox checkbox = (CheckBox) convertView.findViewById(app.reader.res.AppResources.IdRes.personal__message_push_item_view__checkbox);
        if (getMode() == BookshelfMode.Edit) {
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setChecked(isChildChecked(0, dataIndex));
        } else {
            checkbox.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    protected boolean refresh() {
        pushList.loadPage(0, 0);
        return true;
    }

    @Override
    protected void onLoaded(int groupPosition) {
        // Count local entries and take the receive time of the last push message to load the next page
        int size = 0;
        long last = 0;
        // Walking from the end, the first non-null push message met is the one closest to the end.
        // Example: items [push at 100, local, push at 200, local] give size 2 and last 200, so
        // loadPage(2, 200) is called.
        if (pushList.view.items.size() > 0) {
            for (int i = pushList.view.items.size() - 1; i >= 0; i--) {
                PushMessage msg = pushList.view.items.get(i).message;
                if (last == 0 && msg != null) {
                    last = msg.getReceivedDate().getTime();
                }
                if (pushList.view.items.get(i).info != null) {
                    size++;
                }
            }
        }
        pushList.loadPage(size, last);
    }
}
