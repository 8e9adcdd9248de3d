package app.push.mipush;

import app.api.book.AppConfig;
import app.api.book.BaseApi;
import app.http.RequestOptions;
import app.http.SessionTask;
import app.login.core.Account2;

/**
 * Tells the app's server that a push message reached the device, by the push service's id for it;
 * the reports go out one after another in a queue of their own.
 */
public class PushAckReporter {
    private static final PushAckReporter instance = new PushAckReporter();
    /**
     * The class name serves as the queue's name, so every report shares one queue.
     */
    private static final RequestOptions options = new RequestOptions.RequestOptionsBuilder()
            .setQueueName(PushAckReporter.class.getName()).build();

    private PushAckReporter() {
    }

    public static PushAckReporter getInstance() {
        return instance;
    }

    public void reportAck(final String messageId) {
        new SessionTask(options) {
            @Override
            protected void onSessionTry() throws Exception {
                // The cast picks the constructor that takes an account, and no account is given.
                new BaseApi(this, (Account2) null) {
                    int report() throws Exception {
                        // The message id goes as the "id" parameter. The int that comes back is
                        // not used by reportAck.
                        return execute(newRequest(true, AppConfig.get().getBaseUrl() + "/push/ack", "id", messageId)).readInt();
                    }
                }.report();
            }
        }.open();
    }
}
