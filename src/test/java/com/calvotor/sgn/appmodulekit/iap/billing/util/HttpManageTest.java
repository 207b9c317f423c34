/*
 * Checks the HTTP helper against a real server on a free loopback port. The server's handler
 * echoes the request method, the raw path and the request body, so the assertions see exactly what
 * the helper sent. A second test checks URL encoding and how a stream is joined into one string.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManageTest {
    @Test
    public void postAndGetAgainstALoopbackServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + "\n" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange completes the response, so the client's read of the entity can
            // finish.
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("item", "gem & gold"));
            // The space in the path and the ampersand in the value exercise two encodings: the
            // path gets %20, and the form body gets + for spaces and %26 for the ampersand.
            HttpResponse post = new HttpManage().createPostHttpClientConnection(params, base + "/buy now");
            assertEquals(200, post.getStatusLine().getStatusCode());
            // The echo puts a newline between the path and the body, but the expected string has
            // none because convertStreamToString drops line breaks (see "a\nb\n" becoming "ab"
            // below).
            assertEquals("POST /buy%20nowitem=gem+%26+gold", HttpManage.convertStreamToString(post.getEntity().getContent()));

            HttpResponse get = new HttpManage().createGetHttpClientConnection(base + "/list");
            assertEquals("GET /list", HttpManage.convertStreamToString(get.getEntity().getContent()));
        } finally {
            // Stopping in finally with no delay releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void urlEncodeKeepsSingleByteCharacters() throws Exception {
        // The space becomes %20 and é becomes its two UTF-8 bytes %C3%A9, while the URL's own
        // separators : / ? = pass through unchanged.
        assertEquals("http://a/b%20c?d=%C3%A9", HttpManage.urlEncode("http://a/b c?d=é"));
        assertEquals("ab", HttpManage.convertStreamToString(new ByteArrayInputStream("a\nb\n".getBytes())));
    }
}
