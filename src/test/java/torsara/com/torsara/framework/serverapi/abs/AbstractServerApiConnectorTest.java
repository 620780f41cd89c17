/*
 * Tests AbstractServerApiConnector's GET, POST and DELETE calls and ParamBuilder's encoding
 * against an in-process HttpServer on a free localhost port. setUp starts the server. Its single
 * handler records the method, raw path, raw query, Authorization, Content-Type and body of the
 * last request into volatile fields, then replies with replyStatus and replyBody, which tests
 * overwrite to script failures. settingsAt hands the connector a Context whose server_base_url and
 * outer_api_base strings point at that server. tearDown stops the server and clears the token in
 * the UserManager singleton so one test's token cannot leak into the next.
 */
package torsara.com.torsara.framework.serverapi.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

/**
 * The connector and ParamBuilder against a tiny server that records the last request and answers
 * with a set status and body. The settings are pointed at it through the connector's Context.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractServerApiConnectorTest {

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String method, path, query, authorization, contentType, body;
    /**
     * Status and body sent for every request until a test changes them; the default is 200 with a
     * small JSON object.
     */
    private volatile int replyStatus = 200;
    private volatile String replyBody = "{\"ok\":true}";
    private AbstractServerApiConnector connector;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The "/" context catches every path, so any request the connector makes lands in this
        // handler.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // Raw path and query keep their percent-encoding, so assertions compare exactly what
            // the connector put on the wire.
            path = exchange.getRequestURI().getRawPath();
            query = exchange.getRequestURI().getRawQuery();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The whole request body is read before the reply is sent.
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact UTF-8 byte count of the reply, which the loop below
            // then writes.
            exchange.sendResponseHeaders(replyStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://localhost:" + server.getAddress().getPort();
        // An empty anonymous subclass is all that is needed to get an instance to test.
        connector = new AbstractServerApiConnector(settingsAt(base)) {
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The token lives in a shared singleton, so it is reset after every test.
        UserManager.getInstance().setInAppToken(null);
    }

    @Test
    public void ownServerGetCarriesTheTokenAndAQueryWithoutNulls() {
        UserManager.getInstance().setInAppToken("abc123");
        // The null text and null double are left out of the query; 0 and false are kept. addText
        // sends "32.1,34.8" with its comma as is. addURLEncodedText form-encodes: the spaces
        // become +, & becomes %26, / becomes %2F and the Hebrew letter becomes its two UTF-8
        // bytes.
        ParamBuilder params = new ParamBuilder()
                .addInt("page_num", 0)
                .addText("latlng", "32.1,34.8")
                .addURLEncodedText("query", "cafe & bar/ש")
                .addText("title", null)
                .addDouble("lat", null)
                .addBoolean("sensor", false);

        // A relative path is appended to server_base_url.
        RemoteResponseString response = connector.performHTTPGet("/users/7/meetings/", params);

        assertTrue(response.isSuccess());
        assertEquals("{\"ok\":true}", response.getMessage());
        assertEquals("GET", method);
        assertEquals("/users/7/meetings/", path);
        // Parameters appear in insertion order, joined by &, with the null-valued ones dropped.
        assertEquals("page_num=0&latlng=32.1,34.8&query=cafe+%26+bar%2F%D7%A9&sensor=false", query);
        // The in-app token is sent with the "Token " prefix.
        assertEquals("Token abc123", authorization);

        // A DELETE without parameters carries the same Authorization header.
        connector.performHTTPDelete("/meetings/5/");
        assertEquals("DELETE", method);
        assertEquals("/meetings/5/", path);
        assertEquals("Token abc123", authorization);
    }

    @Test
    public void postSendsEveryValueAsAnEncodedFormFieldAndDatesInUtc() throws Exception {
        // With no token set, the request carries no Authorization header at all.
        UserManager.getInstance().setInAppToken(null);
        Date eta = new Date(1433161845123L); // 2015-06-01 12:30:45.123 UTC
        // Both null values, time_scheduled and group_id, are dropped from the form body. Text sent
        // by addText and by addURLEncodedText both decode back to the original string.
        ParamBuilder params = new ParamBuilder()
                .addText("phone", "+972 50-123")
                .addURLEncodedText("place_name", "Café & Co")
                .addDate("eta", eta)
                .addDate("time_scheduled", null)
                .addLong("group_id", null)
                .addLong("user_id", 42L)
                .addDouble("lat", 32.5)
                .addBoolean("is_visible", true);

        RemoteResponseString response = connector.performHTTPPost("/attendees/3/", params);

        assertTrue(response.isSuccess());
        assertEquals("POST", method);
        assertEquals("/attendees/3/", path);
        assertNull(authorization);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        // Splitting with a limit of 2 keeps any later "=" inside the value. Map equality ignores
        // order, so this checks field names and values only.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("phone", "+972 50-123");
        expected.put("place_name", "Café & Co");
        // Dates are written as ISO-8601 in UTC with milliseconds and a Z suffix.
        expected.put("eta", "2015-06-01T12:30:45.123Z");
        expected.put("user_id", "42");
        expected.put("lat", "32.5");
        expected.put("is_visible", "true");
        assertEquals(expected, fields);
    }

    @Test
    public void outerApiUrlIsMappedOntoTheOuterSettingWithoutToken() {
        UserManager.getInstance().setInAppToken("abc123");
        ParamBuilder params = new ParamBuilder().addText("v", "20140806").addURLEncodedText("query", "pizza place");

        // With false as the third argument the call sends no Authorization header, even though a
        // token is set.
        RemoteResponseString response = connector.performHTTPGet("https://api.foursquare.com/v2/venues/search", params, false);

        assertTrue(response.isSuccess());
        assertEquals("/outer/api.foursquare.com/v2/venues/search", path);
        assertEquals("v=20140806&query=pizza+place", query);
        assertNull(authorization);
    }

    @Test
    public void failuresAreUnsuccessfulResponsesCarryingTheText() {
        // Scripts a 400 reply; the error body must come back as the response message.
        replyStatus = 400;
        replyBody = "{\"error\":\"Bad code\"}";
        RemoteResponseString refused = connector.performHTTPPost("/login", new ParamBuilder().addText("phone_code", "123"));
        assertFalse(refused.isSuccess());
        assertEquals("{\"error\":\"Bad code\"}", refused.getMessage());

        // With the server stopped, the connection is refused. The connector returns a non-null,
        // unsuccessful response whose message contains "refused", rather than throwing.
        server.stop(0);
        RemoteResponseString unreachable = connector.performHTTPGet("/users/me/", new ParamBuilder());
        assertNotNull(unreachable);
        assertFalse(unreachable.isSuccess());
        assertTrue(unreachable.getMessage(), unreachable.getMessage().contains("refused"));
    }

    /**
     * The app's context, with the server settings answered for the in-test server.
     */
    private static Context settingsAt(final String base) {
        // Builds Resources over the real assets, display metrics and configuration, overriding
        // only getString(int). The two server settings resolve to the test server and every other
        // id falls through to the real resources. Lookups that bypass getString(int) are not
        // redirected.
        Application app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                if (id == R.string.server_base_url) {
                    return base;
                }
                if (id == R.string.outer_api_base) {
                    return base + "/outer";
                }
                return real.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
