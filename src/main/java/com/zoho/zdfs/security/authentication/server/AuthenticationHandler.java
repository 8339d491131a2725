/*
 * Contract for one authentication scheme: authenticate reads the request and records its verdict
 * in the response it is given.
 */
package com.zoho.zdfs.security.authentication.server;

import com.zoho.zdfs.commons.security.auth.AuthRequest;

import java.io.IOException;

public interface AuthenticationHandler {

    public void destroy();

    public void authenticate(AuthRequest request, AuthResponse response) throws IOException, AuthenticationException;
}
