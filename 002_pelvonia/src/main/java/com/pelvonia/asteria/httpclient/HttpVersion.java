package com.pelvonia.asteria.httpclient;

/**
 * A class for HTTP version values.
 */
public class HttpVersion {

    /**
     * HTTP/1.0.
     */
    public static final HttpVersion HTTP_10 = new HttpVersion("HTTP/1.0");

    /**
     * HTTP/1.1.
     */
    public static final HttpVersion HTTP_11 = new HttpVersion("HTTP/1.1");

    /**
     * Creates a new Http Version.
     * 
     * @param name Name for the version.
     */
    private HttpVersion(String name) {
        // Private, so the two constants are the only 1.0/1.1 instances other code can get from
        // getVersion.
        this.myName = name;
    }

    /**
     * Returns a string representation of this version. This is usually in the format HTTP/x.y (for
     * example, HTTP/1.0).
     */
    public String toString() {
        return myName;
    }

    /**
     * If version is equal to HTTP/1.0 or HTTP/1.1 (ignoring case), returns the matching constant.
     * Otherwise, returns a new HTTPVersion that wraps the given value.
     */
    static HttpVersion getVersion(String version) {
        // Returning the constants keeps == checks, such as the one in HttpRequest.getApacheMethod,
        // working.
        if (version.equalsIgnoreCase(HTTP_10.myName))
            return HTTP_10;

        if (version.equalsIgnoreCase(HTTP_11.myName))
            return HTTP_11;

        // Any other string gets a fresh instance that is never == to another.
        return new HttpVersion(version);
    }

    private final String myName;

}
