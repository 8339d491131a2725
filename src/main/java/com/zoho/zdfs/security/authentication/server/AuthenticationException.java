/*
 * Signals a failed authentication. Callers must catch it separately from I/O errors.
 */
package com.zoho.zdfs.security.authentication.server;

/**
 * A failed or impossible authentication. It is not an IOException.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String msg) {
        super(msg);
    }
}
