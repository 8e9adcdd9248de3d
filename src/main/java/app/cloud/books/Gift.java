package app.cloud.books;

import java.util.Date;

import app.api.book.OrderMessage;
import app.reader.core.model.login.UserInfo;

/** A gift that comes with a book: who gave it, their message and when. */
public class Gift {
    /** Who gave the book: a user (id, nickname, avatar). */
    public static class Giver extends UserInfo {
    }

    /**
     * Every field starts non-null, so an empty gift can be read without null checks.
     */
    public Giver mGiver = new Giver();
    public String mOrderUuid = "";
    public String mMessage = "";
    public Date mTime = new Date();

    public Gift() {
    }

    /** The gift of the store's order message. */
    public Gift(OrderMessage message) {
        mOrderUuid = message.mOrderUuid;
        // Only the giver's user id comes from the message; the giver's other fields keep their
        // defaults.
        mGiver.mUserId = message.mFromUuid;
        mMessage = message.mMessage;
        // The message's Date object is shared, not copied, so a change to it shows here.
        mTime = message.mTime;
    }

    public Giver getGiver() {
        return mGiver;
    }

    public String getMessage() {
        return mMessage;
    }

    /** When the giver wrote the words. */
    public Date getWordUpdatedTime() {
        return mTime;
    }
}
