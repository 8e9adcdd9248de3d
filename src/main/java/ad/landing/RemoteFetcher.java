/*
 * Runs one request in a SessionTask and reports the response body to an AdListener. fetch opens
 * the task. onSessionTry reads the body as text into a holder, onSessionSucceeded passes it to
 * onLoaded, and onSessionFailed calls onFailed. Exceptions are logged and then left to
 * SessionTask's default retry decision.
 */
package ad.landing;

import app.reader.core.util.Strings;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.http.HttpHelper;
import app.http.HttpResponse;
import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;

public class RemoteFetcher {
    private final Request2 request;
    private final AdListener listener;

    public RemoteFetcher(Request2 request, AdListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void fetch() {
        new SessionTask() {
            // Holds the body between the try and success callbacks; the cast in onSessionSucceeded
            // expects a String.
            private ValueHolder holder = new ValueHolder<String>();

            @Override
            protected void onSessionTry() throws Exception {
                HttpResponse response = execute(request);
                HttpHelper helper = new HttpHelper(this);
                String r = helper.readString(response, Strings.decode(""));
                holder.value = r;
            }

            @Override
            protected boolean onSessionException(Exception ex, int nextRetryInterval) {
                Logger logger = Logger.getInstance();
                logger.log(LogLevel.ERROR, Strings.decode(""),
                        Strings.decode(""));
                return super.onSessionException(ex, nextRetryInterval);
            }

            @Override
            protected void onSessionSucceeded() {
                // No UI-thread post is made here, unlike AdQueue's refill, so the listener runs on
                // whichever thread SessionTask uses for this callback.
                listener.onLoaded((String) holder.value);
            }

            @Override
            protected void onSessionFailed() {
                listener.onFailed();
            }
        }.open();
    }
}
