/*
 * Builds and runs one blocking HTTP request through a single OkHttpClient that every call shares,
 * with a connect timeout of 10 seconds. Callers add headers, form fields and file parts through
 * the chaining methods, then call execute, which assembles the request from that state and wraps
 * the reply in HttpResponse. Any form field or file turns the body into a multipart form;
 * otherwise POST and PUT send an empty body. Query parameters go into the URL for every method.
 */
package app.http;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HttpCall {
    private static final OkHttpClient CLIENT = new OkHttpClient().newBuilder().connectTimeout(10 * 1000, TimeUnit.MILLISECONDS).build();

    private final HttpMethod method;
    private final String url;
    /**
     * Must be non-null, with String keys and values, because buildRequest iterates and casts them.
     */
    private final Map queryParams;
    private final Map headers;
    private MultipartBody.Builder multipartBuilder = null;

    public HttpCall(HttpMethod method, String url, Map queryParams) {
        this.method = method;
        this.url = url;
        this.queryParams = queryParams;
        this.headers = new HashMap();
    }

    private Request buildRequest() {
        Request.Builder reqBuilder = new Request.Builder();

        CacheControl cacheControl = new CacheControl.Builder().noCache().build();
        reqBuilder.cacheControl(cacheControl);

        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, before any
        // network use.
        HttpUrl.Builder urlBuilder = HttpUrl.get(this.url).newBuilder();

        // Entries are appended in the map's iteration order, and addQueryParameter encodes each
        // value.
        for (Map.Entry entry : (Set<Map.Entry>) queryParams.entrySet()) {
            urlBuilder = urlBuilder.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }

        reqBuilder = reqBuilder.url(urlBuilder.build());

        for (Map.Entry header : (Set<Map.Entry>) headers.entrySet()) {
            reqBuilder = reqBuilder.addHeader((String) header.getKey(), (String) header.getValue());
        }

        // The body stays null unless a form field or file was added, or the method is POST or PUT,
        // which get an empty body because OkHttp rejects a null body for them. OkHttp rejects any
        // body for GET.
        RequestBody body = null;
        if (multipartBuilder != null) {
            body = multipartBuilder.build();
        } else if ("POST".equals(method.name()) || "PUT".equals(method.name())) {
            body = RequestBody.create(null, new byte[0]);
        }

        reqBuilder.method(method.name(), body);
        return reqBuilder.build();
    }

    private MultipartBody.Builder getOrCreateMultipartBuilder() {
        if (multipartBuilder == null) {
            multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }
        return multipartBuilder;
    }

    /**
     * Blocks until the response arrives, so it must run off Android's main thread; connection
     * failures surface as IOException.
     */
    public HttpResponse execute() throws IOException {
        Request request = buildRequest();
        Response response = CLIENT.newCall(request).execute();
        return HttpResponse.fromResponse(response);
    }

    /**
     * Headers are kept in a map, so adding the same name again replaces the earlier value.
     */
    public HttpCall addHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public HttpCall addHeaderEntry(Map.Entry entry) {
        return addHeader((String) entry.getKey(), (String) entry.getValue());
    }

    public String getMethodName() {
        return method.name();
    }

    public HttpCall addFormField(String key, String value) {
        // Fields and files accumulate in one shared multipart builder, in the order they are
        // added.
        multipartBuilder = getOrCreateMultipartBuilder().addFormDataPart(key, value);
        return this;
    }

    public HttpCall addFilePart(String key, String fileName, String mime, File file) {
        RequestBody body = RequestBody.create(MediaType.parse(mime), file);
        multipartBuilder = getOrCreateMultipartBuilder().addFormDataPart(key, fileName, body);
        return this;
    }
}
