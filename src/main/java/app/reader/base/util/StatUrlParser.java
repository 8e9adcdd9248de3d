package app.reader.base.util;

import android.net.Uri;

/**
 * Builds the store's urls that carry their request in their query.
 */
public class StatUrlParser {
    private StatUrlParser() {
    }

    /** The url as a Uri, or null for no url. */
    public static Uri parse(String url) {
        return url == null ? null : Uri.parse(url);
    }

    /** The url as a Uri, for parameters to be added to it. */
    public static Uri sign(String url) {
        // Unlike parse, this takes no null.
        return Uri.parse(url);
    }

    /** The uri with the query text (name=value pairs joined by '&') added to its own query. */
    public static Uri appendParam(Uri uri, String query) {
        if (query == null || query.isEmpty()) {
            return uri;
        }
        String own = uri.getEncodedQuery();
        // The uri's own parameters keep their place ahead: "a=1" plus "b=2" gives "a=1&b=2".
        String joined = own == null || own.isEmpty() ? query : own + "&" + query;
        // Set as an encoded query, so the text handed in must already be encoded.
        return uri.buildUpon().encodedQuery(joined).build();
    }
}
