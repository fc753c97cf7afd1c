package app.http;

import java.util.Map;

/**
 * Creates instances of {@link HttpCall}
 */
public class HttpCallFactory {
    /**
     * Returns a new call each time. queryParams must be non-null.
     */
    public HttpCall createRequest(HttpMethod method, String url, Map queryParams) {
        return new HttpCall(method, url, queryParams);
    }

}
