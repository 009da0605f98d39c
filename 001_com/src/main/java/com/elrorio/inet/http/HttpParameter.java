package com.elrorio.inet.http;

/**
 * A name=value parameter of an HTTP request (query string or form field).
 */
public class HttpParameter {

    private final String name;
    private final String value;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
