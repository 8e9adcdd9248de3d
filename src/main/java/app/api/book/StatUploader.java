package app.api.book;

import app.http.SessionTask;
import app.login.core.AccountSnapshot;

/**
 * Reports to the statistics service: the consent dialog's events (shown in the foreground, sent to
 * the background, agreed to) and the app's statistic texts, events, fields and items.
 */
public class StatUploader extends BaseApi {

    public StatUploader(SessionTask session, AccountSnapshot account) {
        super(session, account);
    }

    private int report(String event, String text) throws Exception {
        // All three consent events post to one endpoint and are told apart by the event param.
        String url = buildUrl(true, AppConfig.get().getBaseUrl() + "/stat/privacy");
        return execute(newRequest(true, url, "event", event, "text", text)).readInt();
    }

    public int reportAgree(String text) throws Exception {
        return report("agree", text);
    }

    public int reportForeground(String text) throws Exception {
        return report("foreground", text);
    }

    public int reportBackground(String text) throws Exception {
        return report("background", text);
    }

    /**
     * params are name and value pairs in turn; the reply is read as an int and returned.
     */
    private int post(String path, String... params) throws Exception {
        return execute(newRequest(true, buildUrl(true, AppConfig.get().getBaseUrl() + path), params)).readInt();
    }

    /** A line of text. */
    public int reportText(String text) throws Exception {
        return post("/stat/text", "text", text);
    }

    /** An event: its name, its values (names and values in turn) and extra text. */
    public int reportEvent(String name, String[] values, String extra) throws Exception {
        // Four slots hold name and extra, and the values are copied after them. values must be
        // non-null and of even length to keep the pairs, e.g. {"a","1"} gives name, N, extra, E,
        // a, 1.
        String[] params = new String[values.length + 4];
        params[0] = "name";
        params[1] = name;
        params[2] = "extra";
        params[3] = extra;
        System.arraycopy(values, 0, params, 4, values.length);
        return post("/stat/event", params);
    }

    /** Fields: names and values in turn. */
    public int reportFields(String[] fields) throws Exception {
        return post("/stat/fields", fields);
    }

    /** A book read: its id and its state (4 bought, 2 free, 1 other). */
    public int upload(String bookId, int state) throws Exception {
        // state goes as decimal text, e.g. 4 is sent as "4".
        return post("/stat/read", "book_id", bookId, "state", Integer.toString(state));
    }

    public int reportItem(QueueItem item) throws Exception {
        return post("/stat/item", "name", item.name, "label", item.label, "value", item.value,
                "priority", Integer.toString(item.priority));
    }
}
