/*
 * Routes an authentication request to the handler registered for its auth type and returns the
 * response that handler filled in. One shared instance is created when the class loads. Handlers
 * must be added through addHandler before authenticate can succeed for their type.
 */
package com.zoho.zdfs.security.authentication.server;

import com.zoho.zdfs.commons.security.auth.AuthRequest;

import java.io.IOException;
import java.util.HashMap;

public class DFSAuthenticationHandler {

    HashMap<String, AuthenticationHandler> handlers = new HashMap<>(3);

    private static DFSAuthenticationHandler authHandler = new DFSAuthenticationHandler();

    public static DFSAuthenticationHandler getInstance() {
        if (authHandler != null) {
            return authHandler;
        }
        authHandler = new DFSAuthenticationHandler();
        return authHandler;
    }

    public AuthResponse authenticate(AuthRequest request) throws AuthenticationException, IOException {
        AuthenticationHandler authenticationHandler;
        AuthResponse authResponse = null;
        // A null request gives a null response, not an exception.
        if (request == null) {
            return null;
        }
        String authType = request.getAuthType();
        authenticationHandler = handlers.get(authType);
        if (authenticationHandler != null) {
            authResponse = new AuthResponse(authType);
            authenticationHandler.authenticate(request, authResponse);
            return authResponse;
        } else {
            throw new AuthenticationException("Authentication Handler not available for authType " + authType + ", check server init");
        }
    }

    /**
     * Registering the same auth type twice replaces the earlier handler.
     */
    public void addHandler(String authType, AuthenticationHandler handler) {
        handlers.put(authType, handler);
    }
}
