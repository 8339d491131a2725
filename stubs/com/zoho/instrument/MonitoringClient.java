package com.zoho.instrument;

import com.zoho.instrument.transport.HandShake;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class MonitoringClient {

    public static void initializeTCPClient(HandShake handShake, MetricHolder.MetricHolderType type) {
    }

    public static void initialize() {
    }
}
