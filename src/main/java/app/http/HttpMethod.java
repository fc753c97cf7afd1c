package app.http;

/**
 * Lists the HTTP verbs HttpCall passes by name to OkHttp.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
