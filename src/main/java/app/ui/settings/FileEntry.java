/*
 * load first checks that someone is signed in, then runs a SessionTask. The try step fetches the
 * cloud's count. The success step checks the status, stores the count, averages the ratings of the
 * local read records and calls the callback. The fields keep their last values until a load
 * succeeds, and the getters just return them.
 */
package app.ui.settings;

import android.content.Context;

import com.zalratec.app.books.api.PageContent;

import app.cloud.books.BookShelf;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;

/**
 * The signed-in user's read books statistics: the count of books read, as the cloud counts them,
 * and the average of the ratings the user gave the read books listed so far.
 */
public class FileEntry implements ReadStatsLoader {
    private long totalCount = 0;
    private double averageRating = 0;

    @Override
    public long getTotalCount() {
        return totalCount;
    }

    @Override
    public double getAverageRating() {
        return averageRating;
    }

    @Override
    public void load(Context context, final LoadCallback callback) {
        final AccountSnapshot snapshot = new AccountSnapshot(AccountManager.getInstance().getAccount());
        // With no account there is no request: the error comes at once with an empty message.
        if (snapshot.isEmpty()) {
            callback.onError("");
            return;
        }
        new SessionTask() {
            private ValueHolder result;

            @Override
            protected void onSessionTry() throws Exception {
                result = new PageContent(this, snapshot).fetchTotalCount();
            }

            @Override
            protected void onSessionSucceeded() {
                // A nonzero status fails with the server's reason, or an empty string when it gave
                // none.
                if (result.statusCode != 0) {
                    callback.onError(result.reason == null ? "" : result.reason);
                    return;
                }
                totalCount = (Integer) result.value;
                int rated = 0;
                long sum = 0;
                for (BookShelf.ReadRecord record : BookShelf.getInstance().getReadRecords()) {
                    // A rate of 0 counts as unrated and is skipped. For example, rates 4, 0 and 5
                    // give rated 2, sum 9 and an average of 4.5.
                    if (record.mRate != 0) {
                        rated++;
                        sum += record.mRate;
                    }
                }
                // With nothing rated the average is 0, which also avoids dividing by zero.
                averageRating = rated == 0 ? 0 : (double) sum / rated;
                callback.onLoaded();
            }

            @Override
            protected void onSessionFailed() {
                callback.onError("");
            }
        }.open();
    }
}
