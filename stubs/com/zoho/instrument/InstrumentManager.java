package com.zoho.instrument;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class InstrumentManager {

    public static void startInstrumentation() {
    }

    /** A request that records nothing. */
    public static Request getCurrentRequest() {
        return new Request();
    }

    public static void finishInstrumentation() {
    }
}
