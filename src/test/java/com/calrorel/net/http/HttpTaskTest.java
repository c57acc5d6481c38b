/*
 * Exercises HttpTask request building and synchronous execution: a JSON POST and a GET against
 * CloudIdServer, a multipart upload that a local JDK HttpServer reads back raw, the refusal to
 * parse a 403 reply, and BasicAuthAuthenticator both on a request and with a blank password. The
 * CloudIdServer tests start it themselves, and the multipart test stops its own server in finally.
 */
package com.calrorel.net.http;

import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.auth.BasicAuthAuthenticator;
import com.google.gson.JsonObject;

import cloudid.server.CloudIdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Requests against the cloud ID stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    /**
     * Both CloudIdServer tests post to this path, and the status check appends the returned code
     * to it.
     */
    private static final String RENDEZVOUS = "https://cloudid.example/device-rendezvous/registrationCode";

    @Test
    public void postSendsHeadersAndBodyAndParsesTheJsonReply() throws Exception {
        CloudIdServer.start();
        HttpTask.HttpRequestBase request = HttpTask.createPost(RENDEZVOUS, "{\"device_id\":\"d1\",\"device_ip\":\"\",\"device_type\":\"tv\"}");
        request.addHeader("X-Api-Key", "key");
        JsonObject code = HttpTask.getContentsAsJson(HttpTask.executeSync(request), JsonObject.class);
        // The code is then used as a path segment to read back its status, which starts as
        // pending.
        assertEquals(6, code.get("registration_code").getAsString().length());

        HttpTask.HttpResponse status = HttpTask.executeSync(HttpTask.createGet(RENDEZVOUS + "/" + code.get("registration_code").getAsString()));
        assertTrue(HttpTask.getContentsAsString(status).contains("\"device_status\":\"pending\""));
    }

    @Test
    public void multipartPartsEndRightBeforeTheClosingBoundary() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, read back through getAddress; the handler
        // copies the whole raw body so the multipart framing can be checked byte for byte.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpTask.HttpRequestBase request = HttpTask.createPost("http://127.0.0.1:" + server.getAddress().getPort() + "/upload")
                    .setEntity(new HttpTask.MultipartEntity("b0").addFile("log", "log.txt", "abc".getBytes(), "text/plain"));
            assertEquals(204, HttpTask.executeSync(request).getStatusLine().getStatusCode());
        } finally {
            server.stop(0);
        }
        // The file bytes must be followed at once by CRLF and the closing --b0-- delimiter, with
        // the blank line that ends the part headers right before them.
        assertTrue(received.toString().endsWith("\r\n\r\nabc\r\n--b0--\r\n"));
    }

    @Test
    public void aNonOkReplyIsNotParsed() throws Exception {
        CloudIdServer.start();
        // An empty JSON object makes the server answer 403, and parsing must then fail with that
        // status in the message.
        HttpTask.HttpResponse response = HttpTask.executeSync(HttpTask.createPost(RENDEZVOUS, "{}"));
        assertEquals(403, response.getStatusLine().getStatusCode());
        try {
            HttpTask.getContentsAsJson(response, JsonObject.class);
            fail();
        } catch (IOException expected) {
            assertEquals("Can't parse response, http status code:403", expected.getMessage());
        }
    }

    @Test
    public void basicAuthAddsTheHeaderOrRefusesBlankCredentials() throws Exception {
        HttpTask.HttpRequestBase request = HttpTask.createGet("https://cloudid.example/x");
        new BasicAuthAuthenticator("a", "b").authenticate(request);
        assertEquals("Basic YTpi", NameValuePair.getValue(request.getHeaders(), "Authorization"));
        try {
            // Handing executeSync an authenticator whose password is only a space makes it throw
            // AuthException.
            HttpTask.executeSync(HttpTask.createGet("https://cloudid.example/x"), new BasicAuthAuthenticator("a", " "));
            fail();
        } catch (BasicAuthAuthenticator.AuthException expected) {
        }
    }
}
