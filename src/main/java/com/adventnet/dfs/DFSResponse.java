/*
 * Wraps one flag that starts false, so a response never marked complete tells the client to retry;
 * same-package code may also set the field directly.
 */
package com.adventnet.dfs;

/**
 *  The class used for representing a response sent from the NameNode to the Client.
 *
 */

public class DFSResponse {

    // whether the request is complete after this response.
    // If this is false that means, client should retry sending the
    // request again.
    public boolean isRequestComplete() {
        return isRequestComplete;
    }

    public void setRequestComplete(boolean requestComplete) {
        isRequestComplete = requestComplete;
    }

    boolean isRequestComplete = false ;
}
