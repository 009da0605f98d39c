package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.URLParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request: the method and URL, which give the request line, and a MIME message holding
 * the headers and the body. Form parameters go into the query string of GET-like requests and
 * into a form-encoded body otherwise.
 */
public class HttpRequest extends MimeMessage {

    private static final String PROTOCOL_VERSION = "HTTP/1.0";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private String url;
    private final String method;
    private String proxyHost;
    private int proxyPort = -1;
    private final StringBuilder cookies = new StringBuilder();
    private final StringBuilder formParameters = new StringBuilder();

    public HttpRequest(String url) throws HttpException {
        this(url, "GET");
    }

    public HttpRequest(String url, String method) throws HttpException {
        this.url = url;
        this.method = method.toUpperCase();
        try {
            URLParser parser = new URLParser(url);
            addReplaceHeader("Host", parser.getPort() == -1 ? parser.getHost() : parser.getHost() + ":" + parser.getPort());
        } catch (MalformedURLException | MimeException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    public String getURL() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The value of the "User-Agent" header, or null when the request has none.
     */
    public String getUserAgent() {
        return getHeaderValue("User-Agent");
    }

    /**
     * Sends the request to this proxy; the request line then carries the absolute URL.
     */
    public void setProxyHost(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Adds the cookie to the "Cookie" header of the request.
     */
    public void addCookie(String name, String value) {
        if (cookies.length() > 0) {
            cookies.append("; ");
        }
        cookies.append(name).append('=').append(value);
        try {
            addReplaceHeader("Cookie", cookies.toString());
        } catch (MimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Adds a URL-encoded form parameter.
     */
    public void addParameter(String name, String value) {
        if (formParameters.length() > 0) {
            formParameters.append('&');
        }
        formParameters.append(encode(name)).append('=').append(encode(value != null ? value : ""));
        if (hasBody()) {
            try {
                setContentType(FORM_CONTENT_TYPE);
                setBody(formParameters.toString().getBytes(StandardCharsets.US_ASCII));
            } catch (MimeException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    public void addParameter(HttpParameter parameter) {
        addParameter(parameter.getName(), parameter.getValue());
    }

    /**
     * Whether a file of the request is streamed to the server apart from the message.
     */
    public boolean isStreamingEnabled() {
        return false;
    }

    /**
     * E.g. "GET /a/b?x=1 HTTP/1.0"; through a proxy the absolute URL is used.
     */
    public String getRequestLine() throws HttpException {
        String target;
        if (proxyHost != null) {
            target = url;
        } else {
            try {
                URLParser parser = new URLParser(url);
                target = parser.getPath() == null || parser.getPath().length() == 0 ? "/" : parser.getPath();
                if (parser.getQuery() != null && parser.getQuery().length() > 0) {
                    target += "?" + parser.getQuery();
                }
            } catch (MalformedURLException e) {
                throw new HttpException(e.getMessage(), e);
            }
        }
        if (!hasBody() && formParameters.length() > 0) {
            target += (target.indexOf('?') >= 0 ? "&" : "?") + formParameters;
        }
        return method + " " + target + " " + PROTOCOL_VERSION;
    }

    /**
     * The headers and body; a Content-Length header is added for a body unless the request
     * streams a file or already carries one.
     */
    @Override
    public byte[] getMessage() throws MimeException {
        byte[] message = super.getMessage();
        if (isStreamingEnabled() || getHeader("Content-Length") != null) {
            return message;
        }
        int end = indexOfHeaderEnd(message);
        int bodyLength = end < 0 ? 0 : message.length - (end + 4);
        if (end < 0 || bodyLength <= 0) {
            return message;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(message.length + 32);
        out.write(message, 0, end + 2);
        byte[] header = ("Content-Length: " + bodyLength + "\r\n").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        out.write(message, end + 2, message.length - (end + 2));
        return out.toByteArray();
    }

    private boolean hasBody() {
        return !("GET".equals(method) || "HEAD".equals(method) || "DELETE".equals(method) || "OPTIONS".equals(method));
    }

    private static int indexOfHeaderEnd(byte[] data) {
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "HttpRequest {method=" + method + ", url=" + url + '}';
    }
}
