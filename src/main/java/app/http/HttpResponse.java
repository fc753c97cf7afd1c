package app.http;

import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;

public class HttpResponse {

    private Headers responseBody;
    private String body;
    private int statusCode;

    HttpResponse(int code, String body, Headers headers) {
        this.statusCode = code;
        this.body = body;
        this.responseBody = headers;
    }

    /**
     * Reads the whole body into memory. ResponseBody.string() also closes the body, so the
     * Response needs no separate close.
     */
    static HttpResponse fromResponse(Response response) throws IOException {
        String body = (response.body() == null) ? null : response.body().string();
        return new HttpResponse(response.code(), body, response.headers());
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns null if the header with name 'n' does not exist
     * @param n name of header
     * @return value of header or null
     */
    public String getHeader(String n) {
        // If the header repeats, Headers.get returns the last value.
        return responseBody.get(n);
    }
}
