/*
 * Posts one request with no params to a path under the base url from settings and reads the answer
 * as JSON. When its status code is zero, it turns each listed book into a BookInfo inside the
 * returned holder.
 */
package app.api.book;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.reader.core.util.Strings;

/** Asks the notes server for the books that hold the account's notes (a {@link BookListResponse}). */
public class FetchBookListTask extends BaseApi {
    public FetchBookListTask(SessionTask session, AccountSnapshot account) {
        super(session, account);
    }

    public ValueHolder<BookListResponse> execute() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""))));
        ValueHolder<BookListResponse> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        // A nonzero status returns the holder with its value unset, so callers must check the
        // status before the value.
        if (result.statusCode != 0) {
            return result;
        }
        JSONArray books = detail.optJSONArray(Strings.decode(""));
        result.value = new BookListResponse();
        // A missing array gives an empty array rather than null, so the loop below is skipped.
        result.value.mBookInfos = new BookInfo[books == null ? 0 : books.length()];
        for (int i = 0; i < result.value.mBookInfos.length; i++) {
            JSONObject book = books.getJSONObject(i);
            BookInfo info = new BookInfo();
            info.mBookUuid = book.optString(Strings.decode(""));
            info.mTitle = book.optString(Strings.decode(""));
            info.mCoverUri = book.optString(Strings.decode(""));
            info.mAuthors = book.optString(Strings.decode("")).split(Strings.decodeAlt(""));
            // Seconds become milliseconds, e.g. 1500 becomes 1500000.
            info.setPurchaseTimeInSeconds(book.optLong(Strings.decode("")));
            result.value.mBookInfos[i] = info;
        }
        return result;
    }
}
