package app.api.book;

import app.http.SessionTask;
import app.login.core.AccountSnapshot;

/**
 * Reports the consent dialog's events to the statistics service: shown in the foreground, sent to
 * the background, agreed to.
 */
public class StatUploader extends BaseApi {

    public StatUploader(SessionTask session, AccountSnapshot account) {
        super(session, account);
    }

    private int report(String event, String text) throws Exception {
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
}
