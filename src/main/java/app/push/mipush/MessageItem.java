/*
 * Wraps either a pushed message or a locally stored one so both kinds can share one list and one
 * timestamp; the static builders make one item per array element, in array order, setting only the
 * matching field.
 */
package app.push.mipush;

import java.util.LinkedList;
import java.util.List;

import app.model.message.impl.LocalMessage;

public class MessageItem {
    public LocalMessage info = null;
    public PushMessage message = null;

    static List<MessageItem> fromMessages(PushMessage[] messages) {
        LinkedList<MessageItem> items = new LinkedList<>();
        for (int i = 0; i < messages.length; ++i) {
            MessageItem item = new MessageItem();
            item.message = messages[i];
            items.add(item);
        }

        return items;
    }

    static List<MessageItem> fromInfos(LocalMessage[] infos) {
        LinkedList<MessageItem> items = new LinkedList<>();
        for (int i = 0; i < infos.length; ++i) {
            MessageItem item = new MessageItem();
            item.info = infos[i];
            items.add(item);
        }

        return items;
    }

    /**
     * Prefers the pushed message's received time; the stored value is scaled by 1000, so 1600
     * gives 1600000, and an item with neither field set returns 0.
     */
    public long getTimestamp() {
        if (message != null) {
            return message.getReceivedDate().getTime();
        } else if (info != null) {
            return info.timestamp * 1000L;
        }

        return 0;
    }
}
