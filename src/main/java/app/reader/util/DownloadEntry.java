/*
 * Collects the query parameters of a URL into a map from name to value. parseQueryParams uses the
 * URL's own query when it has one. When it has none, the fragment is split, at most two of its
 * pieces are each parsed as a separate URI by prefixing a decoded string, and their parameters are
 * merged through putQueryParams. Any Throwable during parsing is swallowed, and whatever was
 * collected up to that point is returned.
 */
package app.reader.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.reader.core.util.Strings;

public class DownloadEntry {

    public static HashMap<String, String> parseQueryParams(String url) {
        HashMap<String, String> queryParams = new HashMap<String, String>();
        // Null or empty input returns an empty, mutable map rather than null.
        if (TextUtils.isEmpty(url)) {
            return queryParams;
        }

        Uri realUri;
        try {
            realUri = Uri.parse(url);
            String query = realUri.getEncodedQuery();
            if (query != null) {
                putQueryParams(realUri, queryParams);
            } else {
                String fragment = realUri.getEncodedFragment();
                if (!TextUtils.isEmpty(fragment)) {
                    // Only the first two pieces of the split are used. When there is no second
                    // piece, vestUri stays null, and putQueryParams returns early for it.
                    String[] urlParts = fragment.split(Strings.decodeRegex(""));
                    Uri fraUri = Uri.parse(Strings.decode("") + urlParts[0]);
                    Uri vestUri = null;
                    if (urlParts.length > 1) {
                        vestUri = Uri.parse(Strings.decode("") + urlParts[1]);
                    }
                    // The second URI's parameters are put after the first's, so a name present in
                    // both ends with the second value.
                    putQueryParams(fraUri, queryParams);
                    putQueryParams(vestUri, queryParams);
                }
            }
        } catch (Throwable ignored) {
        }
        return queryParams;
    }

    private static void putQueryParams(Uri uri, HashMap<String, String> map) {
        if (uri == null) {
            return;
        }
        Set<String> queryParamNames = uri.getQueryParameterNames();
        Iterator<String> iterator = queryParamNames.iterator();
        String name;
        while (iterator.hasNext()) {
            name = iterator.next();
            // getQueryParameter returns only the first decoded value, so a name repeated within
            // one URI keeps a single entry.
            map.put(name, uri.getQueryParameter(name));
        }
    }
}
