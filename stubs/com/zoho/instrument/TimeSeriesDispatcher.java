package com.zoho.instrument;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class TimeSeriesDispatcher {

    public static void initialize() {
    }
}
