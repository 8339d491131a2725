package com.zoho.instrument.sql;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class SQLCall {

    public static SQLCall newInstance(Object parent, String sql, String host, long id) {
        return new SQLCall();
    }

    public void start() {
    }

    public void complete() {
    }

    public void complete(Throwable t) {
    }
}
