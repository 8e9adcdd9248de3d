/*
 * Keeps push messages and their bookkeeping in a lazily opened MessageDatabase behind one
 * process-wide instance, which initialize must create before getInstance returns anything but
 * null. Inserts are deduplicated on the payload's message id, and each new cloud id is appended to
 * both the unreported list and the unread broadcast list held in the database's Info record. The
 * other methods read, trim or clear those lists, or rewrite the stored message set through a
 * matching filter. Most methods serialize on the shared static lock, and every Info change is
 * read, modified and written back with updateInfo.
 */
package app.push.mipush;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.api.book.PushPayload;
import app.reader.core.util.cache.Query.QueryFilter;

public class MessageStore {
    private static final Object lock = new Object();
    private static MessageStore instance = null;
    private MessageDatabase database;

    private MessageStore() {
    }

    /**
     * Each call replaces the instance with a fresh store whose database is not opened until first
     * use.
     */
    public static void initialize() {
        instance = new MessageStore();
    }

    /**
     * Creates and opens the database on the first call; later calls return the same open instance.
     */
    private MessageDatabase getDatabase() {
        if (database == null) {
            database = new MessageDatabase();
            database.open();
        }

        return database;
    }

    public static MessageStore getInstance() {
        return instance;
    }

    /**
     * Returns (new message, true) when no stored message has the payload's message id, or (null,
     * false) for a duplicate, in which case nothing is written. The new cloud id is appended to
     * both lists, so ["a"] becomes ["a","c"] for cloud id "c".
     */
    protected Pair<PushMessage, Boolean> insertMessage(String id, boolean isDirect, PushPayload p) {
        synchronized (lock) {
            MessageDatabase db = getDatabase();
            PushMessage previous = db.queryItem(p.mMessageId);
            if (previous == null) {
                PushMessage message = new PushMessage(id, isDirect, p);
                db.insertItem(message);

                MessageDatabase.Info info = db.getInfo();

                List<String> ids = new ArrayList<>();
                ids.addAll(Arrays.asList(info.mUnReportMessageIds));
                ids.add(message.getCloudId());
                info.mUnReportMessageIds = ids.toArray(new String[0]);

                ids = new ArrayList<>();
                ids.addAll(Arrays.asList(info.mUnreadBroadcastMessageIds));
                ids.add(message.getCloudId());
                info.mUnreadBroadcastMessageIds = ids.toArray(new String[0]);
                db.updateInfo(info);

                return new Pair<>(message, true);
            } else {
                return new Pair<>(null, false);
            }
        }
    }

    protected PushMessage queryMessage(String id) {
        if (!TextUtils.isEmpty(id)) {
            synchronized (lock) {
                return getDatabase().queryItem(id);
            }
        }

        return null;
    }

    /**
     * Drops every stored message whose cloud id matches one in keep and writes the rest back with
     * replaceWithItems; an empty keep list writes all messages back unchanged.
     */
    public void removeMessagesExcept(final List<PushMessage> keep) {
        synchronized (lock) {
            // store back only the messages whose cloud id is not in the list.
            MessageDatabase db = getDatabase();
            List<PushMessage> messages = db.queryItems(new QueryFilter<PushMessage>() {
                @Override
                public app.cache.db.QueryFilter getFilter() {
                    assert (false);
                    return null;
                }

                @Override
                public boolean matches(PushMessage item) {
                    for (PushMessage m : keep) {
                        if (m.getCloudId().equals(item.getCloudId())) {
                            return false;
                        }
                    }
                    return true;
                }
            }, null, null);
            db.replaceWithItems(messages.toArray(new PushMessage[0]));
        }
    }

    /**
     * Acts only on a message not yet marked: it marks the given object, marks and saves the stored
     * copy found by cloud id, then calls reportAck with the server message id. A second call with
     * the same object does nothing.
     */
    protected void markReported(PushMessage message) {
        if (!message.getIsReportMiServer()) {
            message.markReportMiServer();
            PushMessage notification = getDatabase().queryItem(message.getCloudId());
            assert (notification != null);

            notification.markReportMiServer();
            getDatabase().updateItem(notification);

            PushAckReporter.getInstance().reportAck(message.getMiServerMsgId());
        }
    }

    /**
     * A timestamp of 0 returns every stored message; otherwise only those received strictly
     * earlier, so with 5000 a message at 4999 is returned and one at 5000 is not.
     */
    protected PushMessage[] queryMessagesBefore(final long timestamp) {
        MessageDatabase db = getDatabase();
        List<PushMessage> messages = db.queryItems(new QueryFilter<PushMessage>() {
            @Override
            public app.cache.db.QueryFilter getFilter() {
                assert (false);
                return null;
            }

            @Override
            public boolean matches(PushMessage item) {
                return timestamp == 0 || item.getReceivedDate().getTime() < timestamp;
            }
        }, null, null);

        return messages.toArray(new PushMessage[0]);
    }

    /**
     * Skips the lock and the write when the list is already empty; otherwise removes every entry
     * equal to id, so ["a","b","a"] minus "a" leaves ["b"].
     */
    protected void removeUnreadBroadcast(String id) {
        if (getUnreadBroadcastCount() > 0) {
            synchronized (lock) {
                MessageDatabase.Info info = getDatabase().getInfo();
                LinkedList<String> ids = new LinkedList<>();
                for (String s : info.mUnreadBroadcastMessageIds) {
                    if (!TextUtils.equals(s, id)) {
                        ids.add(s);
                    }
                }
                info.mUnreadBroadcastMessageIds = ids.toArray(new String[0]);
                getDatabase().updateInfo(info);
            }
        }
    }

    protected int getUnreadBroadcastCount() {
        synchronized (lock) {
            MessageDatabase.Info info = getDatabase().getInfo();
            int i = 0 + info.mUnreadBroadcastMessageIds.length;
            return i;
        }
    }

    /**
     * Returns early when the list is already empty, so no write happens.
     */
    protected void clearUnreadBroadcasts() {
        if (getUnreadBroadcastCount() > 0) {
            synchronized (lock) {
                MessageDatabase.Info info = getDatabase().getInfo();
                info.mUnreadBroadcastMessageIds = new String[0];
                getDatabase().updateInfo(info);
            }
        }
    }

    /**
     * Cloud ids inserted since the last clearUnreported, in insertion order.
     */
    protected String[] getUnreportedIds() {
        synchronized (lock) {
            MessageDatabase db = getDatabase();
            MessageDatabase.Info info = db.getInfo();
            return info.mUnReportMessageIds;
        }
    }

    protected void clearUnreported() {
        synchronized (lock) {
            MessageDatabase db = getDatabase();
            MessageDatabase.Info info = db.getInfo();
            info.mUnReportMessageIds = new String[0];
            db.updateInfo(info);
        }
    }

    /**
     * Keeps only messages reporting getIsDirect false and rewrites the stored set with them.
     */
    protected void removeDirectMessages() {
        synchronized (lock) {
            // store back only the messages that are not direct.
            MessageDatabase db = getDatabase();
            List<PushMessage> messages = db.queryItems(new QueryFilter<PushMessage>() {
                @Override
                public app.cache.db.QueryFilter getFilter() {
                    assert (false);
                    return null;
                }

                @Override
                public boolean matches(PushMessage item) {
                    return !item.getIsDirect();
                }
            }, null, null);
            db.replaceWithItems(messages.toArray(new PushMessage[0]));
        }
    }
}
