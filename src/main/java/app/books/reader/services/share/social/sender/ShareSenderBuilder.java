package app.books.reader.services.share.social.sender;

import app.privacy.PrivacyManager2;

/**
 * Builds the share sender; sharing is on only once the user agreed to the privacy terms.
 */
public class ShareSenderBuilder {

    public ShareSender build(PrivacyManager2 privacy) {
        // A null privacy manager counts as not agreed, so sharing stays off.
        return new ShareSender(privacy != null && privacy.isPrivacyAgreed());
    }
}
