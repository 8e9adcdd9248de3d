/*
 * Turns a numeric message type plus its JSON into the matching message subclass. A single eagerly
 * created, stateless instance is shared through getInstance.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory implements FeatureHost.Factory {
	private static final MessageFactory instance = new MessageFactory();

	public static MessageFactory getInstance() {
	    return instance;
    }

	@Override
	public FeatureHost.Message2 create(int type, JSONObject json) throws JSONException {
		// Each case hands the JSON to that type's parser or constructor, and any JSONException
		// from it propagates to the caller.
		FeatureHost.Message2 r;
		switch (type) {
		case 5:
			r = PendingItem.fromJson(json);
			break;
		case 6:
			r = UserMessage.fromJson(json);
			break;
		case 10:
			r = CommentFeedItem.parse(json);
			break;
		case 11:
			r = UserInfoMessage.fromJson(json);
			break;
		case 13:
			r = TextMessage.fromJson(json);
			break;
		case 14:
			r = new BaseMessageItem(json);
			break;
		case 15:
			r = new BookMessageItem(json);
			break;
		case 17:
			r = CommentMessageItem.parse(json);
			break;
		case 18:
			r = VoteMessageItem.parse(json);
			break;
		case 19:
			r = ContactMessage.fromJson(json);
			break;
		case 27:
			r = ReplyMessageItem.parse(json);
			break;
		case 28:
			r = ImageMessage.fromJson(json);
			break;
		// A code with no case, for example 12, yields an EmptyMessageItem rather than null or an
		// exception.
		default:
			r = new EmptyMessageItem();
			break;
		}
		return r;
	}
}
