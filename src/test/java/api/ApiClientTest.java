/*
 * Runs ApiClient against a JDK HttpServer on a local ephemeral port. Its handler records the
 * request method, path, Content-Type and body as one space-separated string and answers 200 with a
 * fixed body. One test checks that a request is posted as a single form field named req that holds
 * JSON, and the other points the client at a stopped server.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    private String received;

    private String startServer(String reply) throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // Spaces are removed from the Content-Type so that a split on spaces yields method,
            // path and type as the first three parts.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type").replace(" ", "") + " " + body.toString("UTF-8");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void postsTheRequestAsOneJsonFormFieldAndReturnsTheBody() throws Exception {
        String base = startServer("{\"status\":\"success\"}\n");
        String reply = new ApiClient(null).fetchOffer(base + "get_promo_ofr", "7", "tok", "3", null);

        // The server sends a trailing newline, and the assertion expects it to be absent from the
        // returned string.
        assertEquals("{\"status\":\"success\"}", reply);
        // The limit of 4 keeps any spaces inside the body together in the last part.
        String[] parts = received.split(" ", 4);
        assertEquals("POST", parts[0]);
        assertEquals("/get_promo_ofr", parts[1]);
        assertTrue(parts[2].startsWith("application/x-www-form-urlencoded"));
        assertEquals("req", parts[3].substring(0, parts[3].indexOf('=')));
        // substring(4) skips the four characters of "req=" before the JSON is URL-decoded.
        JSONObject req = new JSONObject(URLDecoder.decode(parts[3].substring(4), "UTF-8"));
        assertEquals("7", req.getString("id"));
        assertEquals("tok", req.getString("token"));
        assertEquals("3", req.getString("ofr_id"));
        // a null argument drops its key
        assertEquals(false, req.has("resolution_user"));
    }

    @Test
    public void returnsNullWhenTheServerCannotBeReached() throws Exception {
        String base = startServer("");
        // Stopping the server first makes the connection fail; clearing the field keeps stop()
        // from stopping it a second time.
        server.stop(0);
        server = null;
        assertNull(new ApiClient(null).fetchUserSettings(base + "cart_count", "7", "tok"));
    }
}
