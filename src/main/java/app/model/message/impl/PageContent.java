/*
 * Supplies the descriptive line shown for a message and the entry point for rebuilding a message
 * from JSON. getMessageText picks a string resource from the message type. For types 14, 17, 18,
 * 27 and 28 it refines the choice by casting the payload to its concrete class and checking a
 * sub-type field. fromJson hands parsing to LocalMessage with the MessageFactory instance.
 */
package app.model.message.impl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.book.MessageInfo;
import app.reader.res.AppResources;

public abstract class PageContent {

    // Maps the message type (and, for some types, the kind of its item) to a description text.
    public static String getMessageText(final Context context, final LocalMessage m) {
        // Zero means no resource was chosen. It stays zero for any unlisted type, such as 13, and
        // the method then returns an empty string.
        int textId = 0;
        switch (m.type) {
            case 5:
                textId = AppResources.StringRes.personal__comment_message_item_view__reply_type_text;
                break;
            case 6:
                textId = AppResources.StringRes.personal__comment_message_item_view__like_type_text;
                break;
            case 10:
                textId = AppResources.StringRes.personal__comment_message_item_view__reply_of_reply_type_text;
                break;
            case 14:
                // Assumes type 14 always carries a BaseMessageItem or a subclass such as
                // BookMessageItem; any other payload throws ClassCastException.
                final BaseMessageItem quoteItem = (BaseMessageItem) m.payload;
                // Example: quote type 2 yields the book-feed reply text, 1 the note-feed text, 0
                // the comment-feed text, and any other value the generic feed reply text.
                if (quoteItem.type == 0) {
                    textId = AppResources.StringRes.personal__comment_feed_message_item_view__reply_type_text;
                } else if (quoteItem.type == 2) {
                    textId = AppResources.StringRes.personal__book_feed_message_item_view__reply_type_text;
                } else if (quoteItem.type == 1) {
                    textId = AppResources.StringRes.personal__note_feed_message_item_view__reply_type_text;
                } else {
                    textId = AppResources.StringRes.personal__feed_message_item_view__reply_type_text;
                }
                break;
            case 15:
                textId = AppResources.StringRes.personal__feed_message_item_view__reply_of_reply_type_text;
                break;
            case 17:
                // Relies on a CommentMessageItem payload. Kinds 2, 4 and 1 each pick a specific
                // text, and every other kind falls back to the plain reply text.
                final MessageInfo commentItem = ((CommentMessageItem) m.payload).comment;
                if (commentItem.kind == 2) {
                    textId = AppResources.StringRes.personal__comment_feed_message_item_view__reply_type_text;
                } else if (commentItem.kind == 4) {
                    textId = AppResources.StringRes.personal__comment_message_item_view__reply_of_reply_type_text;
                } else if (commentItem.kind == 1) {
                    textId = AppResources.StringRes.personal__feed_message_item_view__reply_type_text_v4;
                } else {
                    textId = AppResources.StringRes.personal__comment_message_item_view__reply_type_text;
                }
                break;
            case 18:
                // Kinds 0 and 1 select the two vote texts; any other kind, for example 3, selects
                // the tip text.
                final VoteMessageItem vote = (VoteMessageItem) m.payload;
                if (vote.vote.kind == 0) {
                    textId = AppResources.StringRes.personal__comment_message_item_view__vote_type_text;
                } else if (vote.vote.kind == 1) {
                    textId = AppResources.StringRes.personal__feed_message_item_view__vote_type_text;
                } else {
                    textId = AppResources.StringRes.personal__comment_message_item_view__tip_type_text;
                }
                break;
            case 27:
                final ReplyMessageItem replyItem = ((ReplyMessageItem) m.payload);
                if (replyItem.reply.kind == 10) {
                    textId = AppResources.StringRes.personal__feed_message_item_view__reply_idea_type_text;
                } else {
                    textId = AppResources.StringRes.personal__feed_message_item_view__reply_of_reply_type_text;
                }
                break;
            case 28:
                // Only image type 4 gets the vote-idea text; every other value reuses the like
                // text of type 6.
                final ImageMessage image = (ImageMessage) m.payload;
                if (image.image.type == 4) {
                    textId = AppResources.StringRes.personal__feed_message_item_view__vote_idea_type_text;
                } else {
                    textId = AppResources.StringRes.personal__comment_message_item_view__like_type_text;
                }
                break;
            default:
                break;
        }
        if (textId != 0) {
            return context.getString(textId);
        }
        return "";
    }

    /**
     * Delegates entirely to LocalMessage.fromJson, supplying the MessageFactory instance; any
     * JSONException propagates to the caller.
     */
    public static LocalMessage fromJson(final JSONObject jo) throws JSONException {
        return LocalMessage.fromJson(jo, MessageFactory.getInstance());
    }
}
