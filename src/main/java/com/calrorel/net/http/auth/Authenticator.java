/*
 * Adds the credentials of one scheme to a request before HttpTask sends it.
 */
package com.calrorel.net.http.auth;

import com.calrorel.net.http.HttpTask;

public interface Authenticator
{
    void authenticate(HttpTask.HttpRequestBase request) throws BasicAuthAuthenticator.AuthException;
}
