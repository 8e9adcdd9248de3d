/*
 * Holds a process-wide queue of ad lists and refills it with a signed HTTP request when it runs
 * dry. init stores one instance in a static holder and getInstance returns it, so init must run
 * before any other use. nextAd polls the queue, and when the queue is empty it starts fetchAds in
 * the background and returns null; parsed lists are appended later on the UI thread. load sends a
 * one-off signed request through RemoteFetcher and passes the raw text to a listener.
 */
package ad.landing;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.book.model.BookItem;
import app.book.model.FictionInfo;
import app.book.model.AbstractBookState;
import app.reader.core.util.Strings;
import framework.page.FeatureHost;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.core.util.Digests;
import app.reader.common.util.UiThread;
import app.http.HttpHelper;
import app.http.HttpResponse;
import app.http.Request2;
import app.http.RequestBuilder;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.privacy.ReaderUtils;
import app.reader.core.ui.reading.PdfPageView;

public class AdQueue implements PlaybackControl {
    /**
     * Static slot that init fills and getInstance reads back with a cast.
     */
    private static final SingletonHolder holder = new SingletonHolder();
    private Context context;
    /**
     * Shared by fetchAds and its session callbacks: the loading flag, failure count, last attempt
     * time and the item queue that nextAd polls.
     */
    private AdQueueState state;

    private AdQueue(Context context) {
        this.state = new AdQueueState();
        this.context = context;
    }

    /**
     * Concatenates each key with its value in sorted key order, appends a fixed suffix, then
     * digests the result and lowercases it. Sorting makes the signature independent of map
     * iteration order: {b=2, a=1} and {a=1, b=2} both feed "a1b2" plus the suffix. A null or empty
     * map returns an empty string without digesting anything.
     */
    private String sign(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        Set<String> keys = params.keySet();
        String[] sortedKeys = keys.toArray(new String[keys.size()]);
        Arrays.sort(sortedKeys);

        StringBuilder builder = new StringBuilder();
        for (String key : sortedKeys) {
            builder.append(key);
            builder.append(params.get(key));
        }

        String p = builder.append(Strings.decode("")).toString();
        return Digests.digest(p, Strings.decode("")).toLowerCase();
    }

    public static void init(Context context) {
        holder.set(new AdQueue(context));
    }

    /**
     * Starts at most one background refill at a time, and backs off after repeated failures.
     */
    private void fetchAds() {
        if (state.loading) {
            return;
        }

        // After three or more failures, a refill waits until at least five whole minutes have
        // passed since lastAttempt. Integer division floors the minutes, so 4 minutes 59 seconds
        // counts as 4 and the method returns early.
        if (state.failures >= 3) {
            long now = System.currentTimeMillis();
            long elapsed = now - state.lastAttempt;
            elapsed /= 60000;

            if (elapsed < 5) {
                return; // Do not retry too frequently.
            }

            state.failures = 0; // Reset retry compteurs.
        }

        // Stamped before the task opens, so the backoff window counts from the start of this
        // attempt.
        state.lastAttempt = System.currentTimeMillis();

        // Read on the calling thread and captured as final, so the task can use it.
        final int weight = readFeatureWeight();

        new SessionTask() {
            // This field shadows the outer static holder, so holder inside this task means this
            // field. It carries the status code and parsed list from the background try to the
            // success handler.
            private ValueHolder holder = new ValueHolder<LinkedList<AdItemList>>();

            @Override
            protected void onSessionTry() throws Exception {
                // Passes fixed token and timestamp values, not ones supplied by a caller, together
                // with the book weight.
                Request2 request = buildRequest(weight,
                        Strings.decode(""),
                        Strings.decode(""));
                HttpHelper helper = new HttpHelper(this);
                HttpResponse response = execute(request);
                JSONObject object = helper.readJson(response);

                // A status of zero means success, both here and in the check inside
                // onSessionSucceeded.
                holder.statusCode = object.getInt(Strings.decode(""));

                if (holder.statusCode == 0) {
                    object = object.getJSONObject(Strings.decode(""));
                    JSONArray array = object.getJSONArray(Strings.decode(""));
                    int count = array.length();
                    LinkedList<AdItemList> list = new LinkedList<AdItemList>();

                    for (int i = 0; i < count; i++) {
                        JSONArray item = array.getJSONArray(i);
                        // Entries for which parseList returns null are dropped, so the list can be
                        // shorter than the array.
                        AdItemList adItem = AdItemList.parseList(item);

                        if (adItem != null) {
                            list.add(adItem);
                        }
                    }

                    // Set only on status zero. On any other status, value stays null.
                    holder.value = list;
                } else {
                    Logger logger = Logger.getInstance();
                    logger.log(LogLevel.ERROR, Strings.decode(""),
                            String.format(Strings.decode(""), holder.statusCode));
                }
            }

            @Override
            protected boolean onSessionException(Exception ex, int nextRetryInterval) {
                Logger logger = Logger.getInstance();
                logger.log(LogLevel.ERROR, Strings.decode(""),
                        Strings.decode(""));
                return super.onSessionException(ex, nextRetryInterval);
            }

            @Override
            protected void onSessionOpen() {
                super.onSessionOpen();
                // While this flag is true, the check at the top of fetchAds blocks another refill;
                // onSessionClosed clears it.
                state.loading = true;
            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                // Success is judged by whether the queue holds items at close time, not by the
                // response status.
                if (state.items.size() > 0) {
                    state.failures = 0; // Reset retries count.
                } else {
                    state.failures += 1;
                }

                state.loading = false;
            }

            @Override
            protected void onSessionSucceeded() {
                // Hands the parsed result to the UI thread, which appends it to the shared queue.
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero status was already logged in onSessionTry, so it is dropped
                        // silently here.
                        if (holder == null || holder.statusCode != 0) {
                            return;
                        }

                        if (holder.value == null
                                || ((LinkedList) holder.value).size() == 0) {
                            Logger logger = Logger.getInstance();
                            logger.log(LogLevel.WARNING, Strings.decode(""),
                                    Strings.decode(""));
                            return;
                        }

                        state.items.addAll((Collection) holder.value);
                    }
                });
            }

            // Left empty: failure counting for refills happens only in onSessionClosed.
            @Override
            protected void onSessionFailed() {
            }
        }.open();
    }

    /**
     * Returns the gender field of the current PDF page's FictionInfo. It returns 0 when there is
     * no PdfPageView feature, when the page item is not an AbstractBookState, when it has no info,
     * or when its FictionInfo is null.
     */
    private int readFeatureWeight() {
        FeatureHost host = FeatureHost.from(context);
        PdfPageView pdfPageView = host.queryFeature(PdfPageView.class);

        if (pdfPageView == null) {
            return 0;
        }

        BookItem item = pdfPageView.getPageInfo();
        if (item instanceof AbstractBookState == false) {
            return 0;
        }

        AbstractBookState onlineBook = (AbstractBookState) item;
        if (onlineBook.hasInfo() == false) {
            return 0;
        }

        FictionInfo fictionInfo = onlineBook.getFictionInfo();
        if (fictionInfo == null) {
            return 0;
        }

        return fictionInfo.gender;
    }

    /**
     * Builds a query of user id, token, timestamp (a fixed default when empty), weight, device id
     * and current milliseconds, each after a fixed prefix. It then signs that query and appends
     * the signature.
     */
    private Request2 buildRequest(int weight, String token, String timestamp) {
        String raw = new StringBuilder()
                .append(Strings.decode(""))
                .append(AccountManager.getInstance().getUserId())
                .append(Strings.decode(""))
                .append(token)
                .append(Strings.decode(""))
                .append(TextUtils.isEmpty(timestamp) ? Strings.decode("")
                        : timestamp)
                .append(Strings.decode(""))
                .append(weight)
                .append(Strings.decode(""))
                .append(ReaderUtils.getDeviceId())
                .append(Strings.decode(""))
                .append(System.currentTimeMillis())
                .toString();
        // Parsing the exact string that is sent keeps the signed pairs identical to the
        // transmitted ones.
        Map<String, String> params = HttpHelper.parseQuery(raw);
        String code = sign(params);
        String query = Strings.decode("") + raw +
                Strings.decode("") + code;
        String url = Strings.decode("");

        return new RequestBuilder()
                .setMethod(url)
                .setUrl(query)
                .build();
    }

    /**
     * Cast from the static holder, so it is valid only after init has run.
     */
    public static AdQueue getInstance() {
        return (AdQueue) holder.get();
    }

    /**
     * Fails at once through listener.onFailed when ReadingTimeUtil reports offline. Otherwise it
     * sends a weight-0 request with the caller's token and timestamp, and RemoteFetcher reports
     * the outcome.
     */
    public void load(String token, String timestamp, AdListener listener) {
        if (ReadingTimeUtil.isOnline(context) == false) {
            listener.onFailed();
            return;
        }

        Request2 request = buildRequest(0, token, timestamp);
        RemoteFetcher fetcher = new RemoteFetcher(request, listener);
        fetcher.fetch();
    }

    /**
     * Flushes the logger, then takes the head of the queue. When the queue is empty it triggers
     * fetchAds and returns null, so an ad arrives only on a later call after the refill has been
     * appended.
     */
    public AdItemList nextAd() {
        Logger logger = Logger.getInstance();
        logger.flush();

        AdItemList v = state.items.poll();

        if (v == null) {
            fetchAds();
        }

        return v;
    }
}
