package app.model.message.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.http.SessionTask;
import app.login.core.Account2;
import app.login.core.AccountManager;

/**
 * One list of the message centre: the signed-in user's messages of some types (all types when
 * none are given), fetched from the server up to a limit, with their read state and deletion.
 * The newest time the user has read up to is kept in the preferences of the list's name, so the
 * unread count survives a restart; listeners hear when the count changes.
 */
public class BaseRequest {

    public interface Listener {
        void onPushCountChanged();
    }

    /** Hears how a deletion ended. */
    public interface DeleteCallback {
        void onDeleted(List<LocalMessage> messages);

        void onFailed(String reason);
    }

    private final ChatSession session;
    private final AccountManager accountManager;
    private final int[] types;
    private final int limit;
    private final SharedPreferences prefs;
    /**
     * A copy-on-write list lets a listener remove itself from inside onPushCountChanged.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private List<LocalMessage> messages = new ArrayList<>();
    private String userId = "";
    private boolean refreshing = false;

    protected BaseRequest(Context context, ChatSession session, AccountManager accountManager, int[] types,
                          String name, int limit) {
        this.session = session;
        this.accountManager = accountManager;
        this.types = types;
        this.limit = limit;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void addListener(Listener listener) {
        // A listener that is already added is not added again, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<LocalMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** The messages that are newer than what the user has read and not marked read. */
    public int getUnreadCount() {
        long readUntil = prefs.getLong(readKey(), 0);
        int count = 0;
        for (LocalMessage m : messages) {
            // A message counts only if it is unread and newer than the stored mark. With the mark
            // at 100, a message at 150 counts and one at 90 does not.
            if (!m.read && m.timestamp > readUntil) {
                count++;
            }
        }
        return count;
    }

    /** Fetches the list again; nobody signed in empties it. */
    public void refresh() {
        if (!accountManager.isLogin()) {
            // Clearing the user switches readKey away from the account that signed out.
            userId = "";
            setMessages(new ArrayList<LocalMessage>());
            return;
        }
        // Only one fetch runs at a time; a refresh asked for during a fetch is dropped, not
        // queued.
        if (refreshing) {
            return;
        }
        refreshing = true;
        // The account and user are captured now, so the result is filed under whoever asked, even
        // if the account changes mid-fetch.
        final Account2 account = accountManager.getAccount();
        final String user = accountManager.getUserId();
        new SessionTask() {
            private List<LocalMessage> fetched;

            @Override
            protected void onSessionTry() throws Exception {
                fetched = session.fetch(this, account, types, limit);
            }

            @Override
            protected void onSessionSucceeded() {
                refreshing = false;
                // The user is set only on success; a failed fetch keeps the old list and key.
                userId = user;
                setMessages(fetched);
            }

            @Override
            protected void onSessionFailed() {
                refreshing = false;
            }
        }.open();
    }

    /** Marks every message read: the count drops to 0 at once, and the server is told. */
    public void markAllRead() {
        // The mark starts from its stored value, so it never moves back.
        long newest = prefs.getLong(readKey(), 0);
        final List<String> ids = new ArrayList<>();
        for (LocalMessage m : messages) {
            newest = Math.max(newest, m.timestamp);
            if (!m.read) {
                m.read = true;
                ids.add(m.messageId);
            }
        }
        // The mark is saved and listeners are told before the server call. Nothing here undoes the
        // local marks if that call fails.
        prefs.edit().putLong(readKey(), newest).apply();
        notifyCount();
        // Without newly read messages or a signed-in user, no request is made.
        if (ids.isEmpty() || !accountManager.isLogin()) {
            return;
        }
        final Account2 account = accountManager.getAccount();
        new SessionTask() {
            @Override
            protected void onSessionTry() throws Exception {
                session.markRead(this, account, ids);
            }
        }.open();
    }

    /** Deletes the messages on the server, then from the list. */
    public void delete(final List<LocalMessage> toDelete, final DeleteCallback callback) {
        if (!accountManager.isLogin()) {
            // Fails at once, without a server call.
            callback.onFailed("");
            return;
        }
        final Account2 account = accountManager.getAccount();
        final List<String> ids = new ArrayList<>();
        for (LocalMessage m : toDelete) {
            ids.add(m.messageId);
        }
        new SessionTask() {
            private String reason = "";

            @Override
            protected void onSessionTry() throws Exception {
                session.delete(this, account, ids);
            }

            @Override
            protected boolean onSessionException(Exception ex, int nextRetryInterval) {
                // String.valueOf turns a null exception message into the text "null".
                reason = String.valueOf(ex.getMessage());
                return false;
            }

            @Override
            protected void onSessionSucceeded() {
                // LocalMessage keeps Object's equals, so only these same instances are removed
                // from the list.
                List<LocalMessage> left = new ArrayList<>(messages);
                left.removeAll(toDelete);
                setMessages(left);
                callback.onDeleted(toDelete);
            }

            @Override
            protected void onSessionFailed() {
                callback.onFailed(reason);
            }
        }.open();
    }

    /** Hands a fetched list to the model, as the server's answer does. */
    protected void setMessages(List<LocalMessage> fetched) {
        // The list is copied, so later changes to the caller's list do not reach the model.
        // Listeners are told even when nothing changed.
        messages = new ArrayList<>(fetched);
        notifyCount();
    }

    private String readKey() {
        // The key is per user, so one account's mark does not hide another's unread messages.
        // userId is set only by a successful refresh.
        return "read_until:" + userId;
    }

    private void notifyCount() {
        for (Listener listener : listeners) {
            listener.onPushCountChanged();
        }
    }
}
