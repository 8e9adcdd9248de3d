package app.reader.core.domain.store;

import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;

/**
 * Pays a store order on a channel and has the store verify it, telling the listener how it went.
 */
public interface FileEntry {
    /**
     * The listener hears the outcome; channelName names the payment channel.
     */
    void verify(PayOrderBase order, String channelName, PayCallbackListener listener);
}
