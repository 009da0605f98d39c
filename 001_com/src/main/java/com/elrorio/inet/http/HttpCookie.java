/*
 * Parses a cookie header and keeps its parts as fields that the getters return. The header is
 * unfolded and handed to the inherited header parse, and then its value is split on semicolons.
 * The first segment gives the cookie name and value. Later segments set the path, domain, comment,
 * expiry date or secure flag. Until parse runs, the fields stay null and secure stays false.
 */
package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.util.ByteBuffer;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Helps to manage HTTP Cookies.
 *
 */
public class HttpCookie
        extends MimeHeader {

    /**
     * Tried in this order, both with a US locale and the GMT zone: a dashed day-month-year form
     * first, then a space-separated form.
     */
    private static final String[] EXPIRATION_DATE_FORMATS = {"EEE, dd-MMM-yyyy HH:mm:ss z",
                                                             "EEE, dd MMM yyyy HH:mm:ss z"};

    private String cookieName;
    private String cookieValue;
    private String path;
    private boolean secure;
    private String domain;
    private Date expires;
    private String comment;

    /**
     * Constructs an HTTP cookie.
     *
     * @throws MimeException for any mime exception
     */
    public HttpCookie()
            throws MimeException {
        // The header starts with an empty name and value; the cookie fields are filled only by
        // parse.
        super("", "", "us-ascii");
        setFolding(false);
    }

    /**
     * Returns the cookies name.
     */
    public String getCookieName() {
        return cookieName;
    }

    /**
     * Returns the cookie value.
     */
    public String getCookieValue() {
        return cookieValue;
    }

    /**
     * Returns the cookie path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the cookie comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns the cookie expiration date.
     */
    public Date getExpires() {
        return expires;
    }

    /**
     * Returns the cookie domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Returns the cookie secure setting.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Wraps the raw bytes so that both entry points share the unfolding step in the ByteBuffer
     * overload.
     */
    protected void parse(byte[] data)
            throws MimeException {

        ByteBuffer buffer = new ByteBuffer(data);
        parse(buffer);
    }

    protected void parse(ByteBuffer buffer)
            throws MimeException {

        // Join any folded header lines.
        buffer = new ByteBuffer(unfold(buffer.toString()).getBytes(StandardCharsets.US_ASCII));

        // The tokenizing below reads getValue(), so it has to come after the inherited parse.
        super.parse(buffer);

        StringTokenizer tokenizer = new StringTokenizer(getValue(), ";");
        // Only segment zero is the name/value pair: "id=42; Path=/; Secure" gives name id, value
        // 42, path "/" and secure true.
        boolean first = true;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            parseCookieAttribute(token, first);
            first = false;
        }
    }

    private void parseCookieAttribute(String value, boolean first) {
        StringTokenizer attribute = new StringTokenizer(value, "=");
        // StringTokenizer skips empty tokens, so "flag=" counts as one token, not two; with two
        // tokens the value is everything after the first '=', trimmed.
        if (attribute.countTokens() == 2) {
            String attributeName = attribute.nextToken().trim();
            String attributeValue = value.substring(value.indexOf('=') + 1).trim();

            if (first) {
                cookieName = attributeName;
                cookieValue = attributeValue;
            } else {
                setCookieParameter(attributeName, attributeValue);
            }
        } else if (attribute.countTokens() == 1) {
            String attributeName = attribute.nextToken().trim();
            if (first) {
                cookieName = attributeName;
                cookieValue = "";
            } else {
                if (attributeName.equalsIgnoreCase("Secure")) {
                    secure = true;
                }
            }
        } else {
            // Three or more tokens, as in "data=a=b", give name "data" and value "a=b", neither of
            // them trimmed.
            String attributeName = attribute.nextToken();
            try {
                String val = value.substring(value.indexOf("=") + 1);
                if (first) {
                    cookieName = attributeName;
                    cookieValue = val;
                } else {
                    setCookieParameter(attributeName, val);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Names match without regard to case; any other attribute name, such as Max-Age, is dropped.
     */
    private void setCookieParameter(String name, String value) {
        if (name.equalsIgnoreCase("Path")) {
            path = value;
        } else if (name.equalsIgnoreCase("Domain")) {
            domain = value;
        } else if (name.equalsIgnoreCase("Comment")) {
            comment = value;
        } else if (name.equalsIgnoreCase("Expires")) {
            initExpires(value);
        }
    }

    /**
     * The first format that parses wins. If none parses, expires keeps its earlier value, which is
     * null on a fresh cookie.
     */
    private void initExpires(String value) {
        for (int i = 0; i < EXPIRATION_DATE_FORMATS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(EXPIRATION_DATE_FORMATS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                expires = format.parse(value);
                return;
            } catch (ParseException ignored) {
            }
        }
    }
}
