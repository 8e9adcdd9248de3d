package app.book.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.book.AppConfig;
import app.api.book.PageItem;
import app.client.reader.domain.account.state.SignInData;
import app.login.core.AccountSnapshot;
import app.pdf.core.callback.ResultCallback;
import app.reader.common.util.UiThread;
import app.reader.core.thread.ThreadPool;

/**
 * The daily sign-in (the shelf header's sign-in and its page): asks the sign-in server
 * ({@link AppConfig#getSignInUrl()}) for the week, signs today in, draws the week's lottery, and
 * tells its listeners; the week is kept in {@link SignInData}. A day missed before today can be made up.
 */
public class SignInManager {
    public interface SignInStateListener {
        void onSignInStateChanged(boolean signedIn);

        void onSignInResultDirect(boolean[] signedDays, int currentDay, List<PageItem> rewards,
                                  boolean lotteryAvailable, boolean isBimonthlyReward, boolean isResigned);
    }

    private static final SignInManager instance = new SignInManager();
    private final CopyOnWriteArrayList<SignInStateListener> listeners = new CopyOnWriteArrayList<>();
    private AccountSnapshot account = new AccountSnapshot();
    /**
     * Read on the UI thread when an answer arrives; load clears it, and refresh does not.
     */
    private boolean paused = false;

    public static SignInManager getInstance() {
        return instance;
    }

    public void addSignInListener(SignInStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSignInListener(SignInStateListener listener) {
        listeners.remove(listener);
    }

    /** While paused (no sign-in page shows) the answers are kept but nobody is told. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The account that a make-up sign-in is paid by. */
    public void setAccountSnapshot(AccountSnapshot account) {
        this.account = account;
    }

    /** The days before today that were not signed: the ones that can be made up. */
    public int getRedeemableCount(boolean[] signedDays, int currentDay) {
        int count = 0;
        // currentDay counts from 1, so only days before today are counted, and never beyond the
        // array. Day 4 with days 2 and 3 unsigned gives 2; today is not counted.
        for (int i = 0; i < currentDay - 1 && i < signedDays.length; i++) {
            if (!signedDays[i]) {
                count++;
            }
        }
        return count;
    }

    /** Asks the server for the week again. */
    public void load() {
        paused = false;
        request("status", false, null);
    }

    public void refresh() {
        request("status", false, null);
    }

    public void signIn() {
        request("sign", false, null);
    }

    /** The week's lottery (open once all seven days are signed). */
    public void draw() {
        request("draw", true, null);
    }

    public void signInAndDraw() {
        // The draw starts only after the sign-in's answer has reached the listeners on the UI
        // thread. A failed sign-in never runs it, so no draw follows.
        request("sign", false, new Runnable() {
            @Override
            public void run() {
                draw();
            }
        });
    }

    /** The rewards waiting for the account (null to just have the server hand them out). */
    public void loadRewards(final ResultCallback<List<PageItem>> callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<PageItem> rewards = null;
                // Any failure (no connection, a status other than 200, bad JSON) gives the
                // callback null. An answer without rewards gives an empty list.
                try {
                    rewards = rewardsOf(fetch("rewards"));
                } catch (Exception e) {
                    // the server is out of reach: no rewards
                }
                final List<PageItem> result = rewards;
                // With a null callback the request is still made.
                if (callback != null) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(result);
                        }
                    });
                }
            }
        });
    }

    private JSONObject fetch(String action) throws Exception {
        // The user id goes in as a query parameter encoded by Uri; with no user id it is sent
        // empty.
        HttpURLConnection connection = (HttpURLConnection) new URL(android.net.Uri.parse(AppConfig.getInstance().getSignInUrl() + "/" + action)
                .buildUpon().appendQueryParameter("user", account.userId == null ? "" : account.userId).build().toString()).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new java.io.IOException("sign-in server: " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever the response headers say.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Disconnects on every path, including a thrown error or a bad status.
            connection.disconnect();
        }
    }

    private static List<PageItem> rewardsOf(JSONObject answer) {
        List<PageItem> rewards = new ArrayList<>();
        JSONArray items = answer.optJSONArray("rewards");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                // optInt gives 0 for a missing or non-numeric value, so such a reward shows "0".
                rewards.add(new PageItem(item.optString("name"), String.valueOf(item.optInt("value"))));
            }
        }
        return rewards;
    }

    /**
     * Runs the action on the server; its answer is the week ("days": seven booleans, "day": today,
     * "lottery") and, for a sign-in or a draw, the rewards given. The listeners hear the week, and
     * a result; then the next step runs.
     */
    private void request(final String action, final boolean lottery, final Runnable next) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer;
                try {
                    answer = fetch(action);
                } catch (Exception e) {
                    // A failed request is dropped: the kept week is unchanged, no listener hears
                    // anything, and next never runs.
                    return;
                }
                // The kept array is changed in place and then saved. Entries the server did not
                // send keep their old values.
                final boolean[] days = SignInData.getInstance().getSignedDays();
                JSONArray signed = answer.optJSONArray("days");
                for (int i = 0; signed != null && i < days.length && i < signed.length(); i++) {
                    days[i] = signed.optBoolean(i);
                }
                // A missing day falls back to the kept one; clamping to 1..7 keeps day - 1 within
                // 0..6 (0 becomes 1, 9 becomes 7).
                final int day = Math.max(1, Math.min(7, answer.optInt("day", SignInData.getInstance().getCurrentDay())));
                final boolean lotteryAvailable = answer.optBoolean("lottery");
                SignInData.getInstance().update(days, day, lotteryAvailable);
                final List<PageItem> rewards = rewardsOf(answer);
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // While paused, the answer is still saved above but reaches no listener.
                        // next still runs.
                        if (!paused) {
                            for (SignInStateListener listener : listeners) {
                                listener.onSignInStateChanged(days[day - 1]);
                                // A status answer gives only the state; a sign-in or a draw also
                                // gives the result. The last flag is always false here.
                                if (!"status".equals(action)) {
                                    listener.onSignInResultDirect(days, day, rewards, lotteryAvailable, lottery, false);
                                }
                            }
                        }
                        if (next != null) {
                            next.run();
                        }
                    }
                });
            }
        });
    }
}
