/*
 * Sends HttpCallFactory-built requests to an in-process HttpServer on a free local port. The
 * server's single handler records each request's method, raw query, chosen headers and body into
 * seen, then answers 201 "created" with an X-Reply header. The tests can therefore check both what
 * HttpCall sent and how HttpResponse reads the reply. A fresh server starts before each test and
 * stops after it.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpCallTest {

    private HttpServer server;
    private String base;
    /**
     * Holds only the latest request, since each request overwrites every key.
     */
    private final Map<String, String> seen = new HashMap<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole request body is read before the response is sent.
            exchange.getRequestBody().transferTo(body);
            seen.put("method", exchange.getRequestMethod());
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("header", exchange.getRequestHeaders().getFirst("X-App"));
            seen.put("cache", exchange.getRequestHeaders().getFirst("Cache-Control"));
            // String.valueOf turns a missing Content-Type into the text "null", so startsWith
            // later fails the assertion instead of throwing.
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("body", body.toString("UTF-8"));
            byte[] bytes = "created".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // The length given matches the bytes written, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(201, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The real port is read back after start. The "/" context also matches "/upload".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsQueryHeadersFormFieldsAndFilesAndReadsTheReply() throws Exception {
        File file = File.createTempFile("part", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        Map<String, String> query = new HashMap<>();
        query.put("q", "a b");

        // X-App is set twice. Since the server records the first value it receives, expecting
        // "two" means the entry replaced "one" instead of being added after it.
        HttpCall call = new HttpCallFactory().createRequest(HttpMethod.POST, base, query)
                .addHeader("X-App", "one")
                .addHeaderEntry(new AbstractMap.SimpleEntry<>("X-App", "two"))
                .addFormField("name", "value")
                .addFilePart("doc", "part.txt", "text/plain", file);
        assertEquals("POST", call.getMethodName());
        HttpResponse response = call.execute();

        assertEquals(201, response.getStatusCode());
        assertEquals("created", response.getBody());
        assertEquals("yes", response.getHeader("X-Reply"));
        assertNull(response.getHeader("X-Missing"));
        assertEquals("POST", seen.get("method"));
        // The raw query shows how the space was encoded: "%20", not "+".
        assertEquals("q=a%20b", seen.get("query"));
        assertEquals("two", seen.get("header"));
        // The test never adds Cache-Control, so "no-cache" must come from HttpCall itself.
        assertEquals("no-cache", seen.get("cache"));
        // Only the prefix is compared, because the multipart boundary parameter follows it.
        assertTrue(seen.get("type").startsWith("multipart/form-data"));
        String body = seen.get("body");
        assertTrue(body.contains("name=\"name\"") && body.contains("value"));
        assertTrue(body.contains("filename=\"part.txt\"") && body.contains("file body"));
    }

    @Test
    public void aGetWithoutPartsSendsNoBody() throws Exception {
        // With no form fields or files, the GET body the server reads is empty.
        HttpResponse response = new HttpCallFactory().createRequest(HttpMethod.GET, base, new HashMap()).execute();
        assertEquals(201, response.getStatusCode());
        assertEquals("GET", seen.get("method"));
        assertEquals("", seen.get("body"));
    }

    @Test
    public void aPostWithoutPartsSendsAnEmptyBody() throws Exception {
        // A POST with no parts still succeeds, and its body is empty too.
        HttpResponse response = new HttpCallFactory().createRequest(HttpMethod.POST, base, new HashMap()).execute();
        assertEquals(201, response.getStatusCode());
        assertEquals("POST", seen.get("method"));
        assertEquals("", seen.get("body"));
    }
}
