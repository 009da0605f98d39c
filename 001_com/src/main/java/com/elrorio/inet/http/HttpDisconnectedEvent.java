package com.elrorio.inet.http;

/**
 * The HTTP client closed its connection for the request URL.
 */
public class HttpDisconnectedEvent extends java.util.EventObject {

    private final String url;

    public HttpDisconnectedEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public String toString() {
        return "HttpDisconnectedEvent {" + "url=" + url + "}";
    }
}
