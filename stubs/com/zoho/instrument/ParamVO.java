package com.zoho.instrument;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class ParamVO {

    public ParamVO(String group, String param, String source, String app, long time, long value) {
    }

    public void setAddInServiceSummary(boolean add) {
    }
}
