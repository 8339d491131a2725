package com.zoho.instrument.transport;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class HandShake {

    public HandShake(String domain, String service, String ip, String port) {
    }
}
