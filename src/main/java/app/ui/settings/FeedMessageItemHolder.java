/*
 * Binds one LocalMessage to a list row view, reusing a recycled view when it carries a message tag
 * and inflating a new one otherwise. The constructor fills the avatar, display name, message-type
 * text and formatted time, then picks one private bind method from the message's numeric type.
 * Each bind method casts the payload to the class that type code uses and fills the reply line and
 * content box, hiding the content box when its text is empty. The bound row is read back through
 * getItemView.
 */
package app.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.reader.core.ui.widget.AvatarView;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TimeFormatter;
import app.model.message.impl.CommentFeedItem;
import app.model.message.impl.CommentMessageItem;
import app.model.message.impl.ContactMessage;
import app.model.message.impl.ImageMessage;
import app.model.message.impl.LocalMessage;
import app.model.message.impl.PageContent;
import app.model.message.impl.PendingItem;
import app.model.message.impl.ReplyMessageItem;
import app.model.message.impl.VoteMessageItem;
import framework.page.PageHost;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;

class FeedMessageItemHolder {

    private final PageHost host;
    private final LocalMessage message;
    private final View itemView;
    private final TextView replyView;
    private final View contentContainer;
    private final TextView contentView;
    private final AvatarView face;

    public FeedMessageItemHolder(PageHost pageHost, LocalMessage msg, View convertView, ViewGroup parent) {
        host = pageHost;
        message = msg;
        // The host must itself be a Context; any other PageHost makes this cast throw
        // ClassCastException.
        Context context = (Context) pageHost;
        // A recycled view is accepted only if its tag is a LocalMessage, which holds for views
        // bound here because the tag is set below; a null or differently tagged view leads to a
        // fresh inflation that is not attached to the parent.
        if (convertView != null && convertView.getTag() instanceof LocalMessage) {
            itemView = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(LayoutIds.personal__feed_message_item_view, parent, false);
        }

        itemView.setTag(message);

        face = (AvatarView) itemView.findViewById(IdRes.personal__feed_message_item_view__face);
        face.setUser(message.getUserInfo());

        TextButton name = (TextButton) itemView.findViewById(IdRes.personal__feed_message_item_view__pub_name);
        name.setText(TimeFormatter.formatName(message.getUserInfo().getAliasForDisplay()));

        TextButton type = (TextButton) itemView.findViewById(IdRes.personal__feed_message_item_view__pub_type);
        type.setText(PageContent.getMessageText(context, message));

        TextButton time = (TextButton) itemView.findViewById(IdRes.personal__feed_message_item_view__pub_time);
        // Multiplying by 1000L makes the product a long, so a stored value of 1500 is passed to
        // TimeFormatter as 1,500,000.
        time.setText(TimeFormatter.format(context, message.getTimestamp() * 1000L));

        replyView = (TextView) itemView.findViewById(IdRes.personal__feed_message_item_view__reply);
        contentContainer = itemView.findViewById(IdRes.personal__feed_message_item_view__content_container);
        contentView = (TextView) itemView.findViewById(IdRes.personal__feed_message_item_view__content);
        // Background and text color are set again on every bind so a reused row shows the same
        // styling as a newly inflated one.
        contentView.setBackgroundResource(DrawableIds.personal__message_item_view__comment_bg);
        contentView.setTextColor(context.getResources().getColor(ColorRes.general__shared__666666));

        // Type codes other than the seven listed bind no reply or content, so those views keep the
        // text and visibility left by the layout or by an earlier binding of a reused row.
        switch (message.type) {
            case 18:
                bindTextMessage();
                break;
            case 19:
                bindLinkMessage();
                break;
            case 28:
                bindNoticeMessage();
                break;
            case 10:
                bindQuoteMessage();
                break;
            case 5:
                bindCommentMessage();
                break;
            case 17:
                bindRedPacketMessage();
                break;
            case 27:
                bindTransferMessage();
                break;
        }
    }

    /**
     * Requires a CommentFeedItem payload; the author text fills the reply line and the quote note,
     * when non-empty, fills the content box.
     */
    private void bindQuoteMessage() {
        CommentFeedItem item = (CommentFeedItem) message.payload;
        replyView.setText(item.author.text);
        replyView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(item.quote.note)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(item.quote.note);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a PendingItem payload and shows reply.extra above reply.text. When the body is
     * empty only the container is hidden; contentView keeps its earlier text, unseen while the
     * container is gone.
     */
    private void bindCommentMessage() {
        PendingItem item = (PendingItem) message.payload;
        replyView.setText(item.reply.extra);
        replyView.setVisibility(View.VISIBLE);
        String body = item.reply.text;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a VoteMessageItem payload; the reply line is hidden and only vote.content can
     * appear.
     */
    private void bindTextMessage() {
        VoteMessageItem item = (VoteMessageItem) message.payload;
        replyView.setVisibility(View.GONE);
        String body = item.vote.content;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a ContactMessage payload, showing the contact name on the reply line and the
     * description as content.
     */
    private void bindLinkMessage() {
        ContactMessage item = (ContactMessage) message.payload;
        replyView.setText(item.contact.name);
        replyView.setVisibility(View.VISIBLE);
        String body = item.contact.description;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a CommentMessageItem payload, with comment.extra on the reply line and comment.text
     * as content.
     */
    private void bindRedPacketMessage() {
        CommentMessageItem item = (CommentMessageItem) message.payload;
        replyView.setText(item.comment.extra);
        replyView.setVisibility(View.VISIBLE);
        String body = item.comment.text;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same layout as bindCommentMessage but with a ReplyMessageItem payload; a payload of another
     * class throws ClassCastException at the cast.
     */
    private void bindTransferMessage() {
        ReplyMessageItem item = (ReplyMessageItem) message.payload;
        replyView.setText(item.reply.extra);
        replyView.setVisibility(View.VISIBLE);
        String body = item.reply.text;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires an ImageMessage payload; the reply line is hidden and image.content is the only
     * text shown.
     */
    private void bindNoticeMessage() {
        ImageMessage item = (ImageMessage) message.payload;
        replyView.setVisibility(View.GONE);
        String body = item.image.content;
        if (TextUtils.isEmpty(body)) {
            contentContainer.setVisibility(View.GONE);
        } else {
            contentView.setText(body);
            contentView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the reused or inflated view, already bound and tagged with the message.
     */
    public View getItemView() {
        return itemView;
    }


}
