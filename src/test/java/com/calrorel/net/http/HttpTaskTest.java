package com.calrorel.net.http;

import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.auth.BasicAuthAuthenticator;
import com.google.gson.JsonObject;

import cloudid.server.CloudIdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Requests against the cloud ID stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private static final String RENDEZVOUS = "https://cloudid.example/device-rendezvous/registrationCode";

    @Test
    public void postSendsHeadersAndBodyAndParsesTheJsonReply() throws Exception {
        CloudIdServer.start();
        HttpTask.HttpRequestBase request = HttpTask.createPost(RENDEZVOUS, "{\"device_id\":\"d1\",\"device_ip\":\"\",\"device_type\":\"tv\"}");
        request.addHeader("X-Api-Key", "key");
        JsonObject code = HttpTask.getContentsAsJson(HttpTask.executeSync(request), JsonObject.class);
        assertEquals(6, code.get("registration_code").getAsString().length());

        HttpTask.HttpResponse status = HttpTask.executeSync(HttpTask.createGet(RENDEZVOUS + "/" + code.get("registration_code").getAsString()));
        assertTrue(HttpTask.getContentsAsString(status).contains("\"device_status\":\"pending\""));
    }

    @Test
    public void aNonOkReplyIsNotParsed() throws Exception {
        CloudIdServer.start();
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
            HttpTask.executeSync(HttpTask.createGet("https://cloudid.example/x"), new BasicAuthAuthenticator("a", " "));
            fail();
        } catch (BasicAuthAuthenticator.AuthException expected) {
        }
    }
}
