package app.api.book;

import org.json.JSONObject;

import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.reader.core.util.Strings;

/**
 * The store's content of a book (found by its id), for the shelf's sync: the value is the count
 * of its parts that the server holds.
 */
public class ContentFetcher extends BaseApi {

    public ContentFetcher(SessionTask session, AccountSnapshot account) {
        super(session, account);
    }

    public ValueHolder fetch(String bookId) throws Exception {
        // withAccount is true, so the account's key goes in the query, with the book id as the one
        // param.
        final Request2 request = createGetRequest(true,
                AppConfig.getInstance().getBaseUrl() + Strings.decode(""), Strings.decode(""), bookId);
        final JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<Integer> ret = new ValueHolder<>();
        // getInt throws when the status is missing, so a malformed answer fails instead of reading
        // as 0.
        ret.statusCode = resp.getInt(Strings.decode(""));
        // The value is read only when the status is 0; otherwise it stays unset.
        if (ret.statusCode == 0) {
            ret.value = resp.optInt(Strings.decode(""));
        }
        return ret;
    }
}
