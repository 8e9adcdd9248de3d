package app.main.reader.domain.api;

import app.api.book.ApiConstants;
import app.http.RequestOptions;

/** The request options of the cloud's book calls: the app's plain ones ({@link ApiConstants}). */
public final class ApiDefaults {
    /**
     * Refers to ApiConstants.baseUrl itself, so both names share the same options object.
     */
    public static final RequestOptions DEFAULT = ApiConstants.baseUrl;

    private ApiDefaults() {
    }
}
