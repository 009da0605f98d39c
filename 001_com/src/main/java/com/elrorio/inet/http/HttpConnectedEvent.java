package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Indicates that a connection to the HTTP server was established.
 */
public class HttpConnectedEvent extends EventObject {
    /**
     * The request URL string as passed to the client, kept unparsed. The source is the Http client
     * firing the event.
     */
    private String url;

    /**
     * Constructs a connected event from an HTTP client.
     *
     * @param source http client
     * @param surl   connected URL
     */
    public HttpConnectedEvent(Object source, String surl) {
        super(source);
        this.url = surl;
    }

    /**
     * Returns the http url associated with this connect event.
     *
     * @return the http url
     */
    public String getURL() {
        return url;
    }
}
