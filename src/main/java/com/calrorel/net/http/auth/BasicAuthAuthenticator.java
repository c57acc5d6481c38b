/*
 * Adds an HTTP Basic Authorization header to a request, built from the username and password given
 * at construction, and refuses to build it when either credential fails the blank check.
 */
package com.calrorel.net.http.auth;

import android.util.Base64;

import com.calrorel.net.http.HttpTask;
import com.calrorel.utils.StringUtils;

public class BasicAuthAuthenticator implements Authenticator {

    public static final String TYPE = "BasicAuth";

    private String mUsername;
    private String mPassword;

    public BasicAuthAuthenticator(String userName, String password) {
        mUsername = userName;
        mPassword = password;
    }


    /**
     * Sets the basic auth authorization header. Performs a simple check for username and password to ensure
     * they are not blank.
     * @param request the request to add the header to
     */
    @Override
    public void authenticate(HttpTask.HttpRequestBase request) throws AuthException {

        // If either credential fails StringUtils.isNotBlank, the method throws here before any
        // header is added, so the request is left as it was.
        if (StringUtils.isBlank(mUsername) || StringUtils.isBlank(mPassword)) {
            // Throw exception in place of causing a NPE
            throw new AuthException();
        }

        // Generate base64 basic auth credentials
        String authString = "Basic " + Base64.encodeToString((mUsername + ":" + mPassword).getBytes(), Base64.NO_WRAP);
        // The header value is "Basic " followed by the Base64 of "user:pass". NO_WRAP keeps line
        // breaks out of the value, so for "a" and "b" the header is "Basic YTpi".
        request.addHeader("Authorization", authString);

    }


    /**
     * Thrown if improper credentials are supplied
     */
    public static class AuthException extends RuntimeException {

        public AuthException() {
            super("Improper BasicAuth credentials supplied.");
        }
    }
}
