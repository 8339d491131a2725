/*
 * Reports a server-side error. The server's exception class is kept as a name, so callers can
 * branch on it without loading that class.
 */
package com.zoho.zdfs.ipc;

import java.io.IOException;

/**
 * An error raised on the server side of a call, carrying the name of the server's exception class.
 */
public class RemoteException extends IOException {

    private final String className;

    public RemoteException(String className, String msg) {
        super(msg);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
