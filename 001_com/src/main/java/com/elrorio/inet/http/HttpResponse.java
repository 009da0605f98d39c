package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.mime.MimeMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * the HttpResponse class is returned from requests
 * made using Http.getResponse().
 * <br>
 * It can be asked for the following:
 * <ol>
 * <li>Response Code</li>
 * <li>The Body of the Response</li>
 * <li>The Content-Type Header</li>
 * <li>The Content-Length Header</li>
 * <li>The Last-Modified Header</li>
 * <li>The Expires Header</li>
 * <li>The Date Header</li>
 * </ol>
 * <p/>
 * Also, from the HttpResponse class, all HTTP
 * headers can be referenced by name.
 *
 * @see Http
 **/

public class HttpResponse extends MimeMessage implements Serializable {

    /**
     * Not set by the constructor; the field stays 0 until setResponseCode runs.
     */
    private int responseCode; // Http Response Code
    private String httpVersion; // HTTP version

    /**
     * Status code and HTTP version are not taken from the message here; they are set separately
     * through the protected setters.
     */
    public HttpResponse(byte[] message) throws MimeException {
        super(message);
    }

    /**
     * Returns the response code (i.e. 404).
     **/
    public int getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(int responseCode) { // Set the HTTP response code
        this.responseCode = responseCode;
    }

    /**
     * Returns the HTTP version of the current response.
     */
    public String getHttpVersion() {
        return httpVersion;
    }

    protected void setHttpVersion(String httpVersion) { // Set the HTTP version
        this.httpVersion = httpVersion;
    }

    /**
     * Returns the content length of the response
     *
     * @return The value of the Content-Length header, or -1 if there is none.
     */
    public int getContentLength() {
        // -1 means there is no Content-Length header. A non-numeric value, or one above
        // 2,147,483,647 such as "3000000000", throws NumberFormatException.
        int contentLength = -1;
        MimeHeader header = getHeader("Content-Length");
        if (header != null) {
            contentLength = Integer.parseInt(header.getValue());
        }
        return contentLength;
    }

    /**
     * Returns the content type of the response
     *
     * @return The value specified in the Content-Type header field, or null if there is none.
     */
    @Override
    public String getContentType() {
        String contentType = null;
        MimeHeader header = getHeader("Content-Type");
        if (header != null) {
            contentType = header.getValue();
        }
        return contentType;
    }

    /**
     * Returns the value of the Last-Modified response header, as a Date object.
     * If the response header does not contain a last modified header, this method returns null.
     */
    public Date getLastModified() {
        MimeHeader header = getHeader("Last-Modified");
        if (header == null) {
            return null;
        }
        // An unparsable date gives new Date(-1), one millisecond before the epoch, rather than
        // null.
        return new Date(getHeaderFieldDate(header.getValue()));
    }

    /**
     * Returns the GMT date value of the Date response header, as a Date object.
     * If the response header does not contain a Date header, this method returns null.
     */
    public Date getDate() {
        MimeHeader header = getHeader("Date");
        if (header == null) {
            return null;
        }
        return new Date(getHeaderFieldDate(header.getValue()));
    }

    /**
     * Returns the GMT date value of the Expires response header, as a Date object.<br>
     * If the response header does not contain an Expires header, this method returns null.
     */
    public Date getExpires() {
        MimeHeader header = getHeader("Expires");
        if (header == null) {
            return null;
        }
        return new Date(getHeaderFieldDate(header.getValue()));
    }

    /* getHeaderFieldDate method for date strings into milliseconds since 01 January 1970, -1 if unparsable */
    private long getHeaderFieldDate(String value) {
        try {
            // Create the date format
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            // Only the "EEE, dd MMM yyyy HH:mm:ss zzz" layout parses, and any failure returns -1.
            // A new formatter is made on each call, so no instance is shared.
            return df.parse(value).getTime();
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Returns the cookies parsed from the Set-Cookie headers of this response.
     */
    public Enumeration getCookies() throws MimeException {
        Vector tmp = new Vector();
        // Checks for Set-Cookie
        MimeHeader mh;
        // Each Set-Cookie header yields one cookie, in header order.
        for (int i = 0; i < headers.size(); i++) {
            mh = (MimeHeader) headers.elementAt(i);
            // This changes the stored header: folding is switched off on every header scanned, not
            // only Set-Cookie.
            mh.setFolding(false);
            if (mh.getName().equalsIgnoreCase("Set-Cookie")) {
                HttpCookie cookie = new HttpCookie();
                // The full header line, name included, is passed to the cookie parser. US_ASCII
                // encoding turns any non-ASCII character into '?'.
                cookie.parse(mh.toString().getBytes(StandardCharsets.US_ASCII));
                tmp.addElement(cookie);
            }
        }
        return tmp.elements();
    }
}
