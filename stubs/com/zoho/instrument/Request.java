package com.zoho.instrument;

/** Stand-in for the maker's monitoring client: no monitoring service is there, so this does nothing. */
public class Request {

    public enum requestType { WEB_REQUEST }

    public boolean hasCrossedSF;

    public void setRequestType(int type) {
    }

    public void setURL(String url) {
    }

    public void setBytesIn(long bytes) {
    }

    public void setBytesOut(long bytes) {
    }

    public void setWaitedTime(int time) {
    }

    public void setResponseStatus(int status) {
    }

    public void complete() {
    }

    public void complete(Throwable t) {
    }
}
