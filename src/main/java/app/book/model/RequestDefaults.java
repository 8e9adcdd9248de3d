/*
 * Shared RequestOptions for one named request queue, with the cache off for both reading and
 * writing, built once when the class loads.
 */
package app.book.model;

import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.SessionTask;

public class RequestDefaults {

    private static final String key = Strings.decode("");

    public static final RequestOptions defaultOptions = new RequestOptions.RequestOptionsBuilder()
            .setQueueName(key)
            .setReadPolicy(SessionTask.CachePolicy.DO_NOT_USE_CACHE)
            .setWritePolicy(SessionTask.CachePolicy.DO_NOT_USE_CACHE)
            .build();
}
