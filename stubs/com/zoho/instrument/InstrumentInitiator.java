package com.zoho.instrument;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class InstrumentInitiator {

    /** Answers that no monitoring service could be reached. */
    public static boolean initialize(String protocol, String domain, String port, String xmlPath, boolean a, boolean b) {
        return false;
    }
}
