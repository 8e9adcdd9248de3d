/*
 * Holds one shared RequestOptions for a queue named by a looked-up key, with caching turned off
 * for both reads and writes.
 */
package app.book.model;

import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.RequestOptions.RequestOptionsBuilder;
import app.http.SessionTask;

public class DefaultCacheConfig {

    private static final String CACHE_KEY = Strings.lookup("");

    public static final RequestOptions CONFIG = new RequestOptionsBuilder()
            .setQueueName(CACHE_KEY)
            .setReadPolicy(SessionTask.CachePolicy.DO_NOT_USE_CACHE)
            .setWritePolicy(SessionTask.CachePolicy.DO_NOT_USE_CACHE)
            .build();
}
