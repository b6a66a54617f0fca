/*
 * Checks how HttpUrlConnection turns an HTTP status and a body into an APICallback: success flag,
 * message, data object and response code. Before each test a JDK HttpServer starts on a free
 * loopback port with three fixed-body paths and an echo path that returns the posted form; after
 * each test it stops. Each test posts the single field name=Ann B through the send helper and
 * asserts on the callback, and one also checks multipart against the non-JSON path.
 */
package com.calmetec.katamba;

import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.HttpUrlConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HttpUrlConnection.send against a tiny local server answering fixed bodies. */
public class HttpUrlConnectionTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/error", 200, "{\"status\":\"error\",\"message\":\"Taken.\",\"data\":{\"field\":\"email\"}}");
        answer("/junk", 200, "<html>oops</html>");
        // A success body behind status 500 shows that the status alone decides the outcome.
        answer("/broken", 500, "{\"status\":\"success\",\"message\":\"fine\",\"data\":{\"a\":\"1\"}}");
        // Puts the posted form back as data.
        server.createContext("/echo", ex -> {
            // The \A delimiter reads the whole body as one token; decoding turns the encoded space
            // back, so the form comes out as name=Ann B.
            String form = URLDecoder.decode(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            // The request method goes back as the message, so a test can check that POST was sent.
            reply(ex, 200, "{\"status\":\"success\",\"message\":\"" + ex.getRequestMethod() + "\",\"data\":{\"form\":\"" + form + "\"}}");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(String path, int status, String body) {
        server.createContext(path, ex -> reply(ex, status, body));
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // The length is known up front, so the body is sent with a fixed content length.
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @After
    public void stop() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private APICallback send(String path) throws Exception {
        return new HttpUrlConnection().send("POST", new JSONObject().put("name", "Ann B"), base + path);
    }

    @Test
    public void successAndErrorBodiesCarryMessageAndData() throws Exception {
        APICallback ok = send("/echo");
        assertTrue(ok.getSuccess());
        assertEquals("POST", ok.getMessage());
        // One field comes back as the form encoding name=value.
        assertEquals("name=Ann B", ok.getObject().getString("form"));

        APICallback error = send("/error");
        assertFalse(error.getSuccess());
        assertEquals("Taken.", error.getMessage());
        assertEquals("email", error.getObject().getString("field"));
    }

    @Test
    public void unparsableBodyAndOtherStatusGiveNoData() throws Exception {
        // A body that is no JSON fails with the parser's message and an empty object, never an exception.
        APICallback junk = send("/junk");
        assertFalse(junk.getSuccess());
        assertTrue(junk.getMessage().length() > 0);
        assertEquals(0, junk.getObject().length());
        File photo = File.createTempFile("avatar", ".jpg");
        // An upload of a real, empty temp file to the non-JSON path fails too, so multipart
        // reports a bad body as failure as well.
        assertFalse(new HttpUrlConnection().multipart(base + "/junk", new JSONObject(), new JSONObject().put("avatar", photo.getPath())).getSuccess());

        // Any status but 200 fails with the reason phrase, its body left unread.
        APICallback broken = send("/broken");
        assertFalse(broken.getSuccess());
        assertEquals(500, broken.getResponseCode());
        assertEquals("Internal Server Error", broken.getMessage());
        assertEquals(0, broken.getObject().length());
    }
}
