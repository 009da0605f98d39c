/*
 * Sends web API results and errors to the HTTP client. response() sets the status and headers,
 * then calls setContents(). setContents() either copies a prepared Contents stream, merges a
 * Velocity template through VelocityTemplate, or serializes an object with the XML or JSON
 * formatter. error() wraps a RestException's code and message in a FailureResponse and writes it
 * the same way. The header helpers mark every reply as uncacheable and stamp its Date and Expires
 * values through a per-thread DateFormat.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.mc.webapi.response.FailureResponse;
import com.pelvonia.asteria.mc.webapi.util.DateFormat;
import com.pelvonia.asteria.mc.webapi.util.JSONFormatter;
import com.pelvonia.asteria.mc.webapi.util.XMLFormatter;
import com.pelvonia.asteria.net.http.HttpProcess;
import com.pelvonia.asteria.net.util.ResponseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class SimpleReceiver implements Receiver {

    /**
     * Each thread lazily gets its own DateFormat on first use, so concurrent requests never share
     * one instance when formatting header dates.
     */
    private final ThreadLocal<DateFormat> _dateInstance = new ThreadLocal<DateFormat>() {

        protected DateFormat initialValue() {
            return new DateFormat();
        }
    };

    private Logger _logger;
    private TemplateHandler _templateHandler;

    private ContentsFormatter _xmlFormatter;
    private ContentsFormatter _jsonFormatter;

    protected HttpProcess _hprocess;


    public SimpleReceiver(final Logger log, HttpProcess hprocess) {
        _hprocess = hprocess;
        setLogger(log);
        _templateHandler = new VelocityTemplate();
        _xmlFormatter = new XMLFormatter();
        _jsonFormatter = new JSONFormatter();
    }

    /**
     * Headers must be set before setContents() writes to the output stream. A checked
     * ServletException passes through unchanged, and an IOException is wrapped so that callers
     * only see ServletException.
     */
    public void response(final ContentsContext context) throws ServletException {
        try {
            HttpServletResponse response = context.getResponse();
            response.setStatus(context.getStatus());
            // A Contents object carries its own content type and optional extra headers, which are
            // copied as-is. The template and plain-object branches instead derive the type from a
            // format number and the context encoding.
            if (context.getResponseContents() instanceof Contents) {
                Contents contents = (Contents)context.getResponseContents();
                setHeader(response, contents.getContentType());
                if (contents.hasHeaders()) {
                    Iterator<String> itr = contents.getHeaderKeys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        response.setHeader(key, contents.getHeaderValue(key));
                    }
                }
            } else if (context.getTemplateType() != 0) {
                // Template responses take their format from the template configuration, not from
                // the context's own format type.
                setHeader(response, getContentType(context.getTemplateConfig().getFormatType(), context.getEncoding()));
            } else {
                setHeader(response, context);
            }
            // The default headers are applied after the branch-specific ones for all three kinds
            // of response.
            ResponseUtil.setDefaultHeaders(response, _hprocess);
            setContents(context);
        } catch (final ServletException e) {
            throw e;
        } catch (final IOException e) {
            throw new ServletException(e);
        }
    }

    public void error(HttpServletResponse response, int formatType, RestException exception, String message)
        throws ServletException {

        error(response, formatType, exception, message, "utf-8");
    }

    public void error(HttpServletResponse response, int formatType, RestException exception) throws ServletException {
        error(response, formatType, exception, exception.getMessage(), "utf-8");
    }

    /**
     * The overloads without an encoding pass "utf-8", and the two-argument form reuses the
     * exception's own message.
     */
    public void error(HttpServletResponse response, int formatType, RestException exception, String message, String encoding)
        throws ServletException {

        try {
            // The cast relies on getErrorObject() returning a FailureResponse, so an override must
            // return that type or a subclass.
            FailureResponse failureResponse = (FailureResponse)getErrorObject(exception.getCode(), message);
            response.setStatus(exception.getStatus());
            setHeader(response, getContentType(formatType, encoding));
            ResponseUtil.setDefaultHeaders(response, _hprocess);
            // The body is built before the length is set, so Content-Length matches the exact
            // number of bytes written.
            byte[] data = getResponseByteArray(formatType, encoding, failureResponse);
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        } catch (final ServletException e) {
            throw e;
        } catch (final IOException e) {
            throw new ServletException(e);
        }
    }

    public Object getErrorObject(int code, String message) {
        return new FailureResponse(code, message);
    }

    public void setLogger(final Logger logger) {
        _logger = logger;
    }

    protected void setHeader(HttpServletResponse response, final ContentsContext context) {
        setHeader(response, getContentType(context.getFormatType(), context.getEncoding()));
    }

    /**
     * Both no-cache headers are sent. Expires is taken from the same Calendar as Date, moved
     * forward by one second, so the two values stay consistent.
     */
    protected void setHeader(HttpServletResponse response, String contentType) {
        response.setContentType(contentType);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        Calendar cal = Calendar.getInstance();
        response.setHeader("Date", getDateFormat().getRFC1123Formatter().format(cal.getTime()));
        cal.add(Calendar.SECOND, 1);
        response.setHeader("Expires", getDateFormat().getRFC1123Formatter().format(cal.getTime()));
    }

    /**
     * Builds the MIME type from a format number. For example, (2, "utf-8") gives
     * "application/json; charset=utf-8". A null encoding leaves the charset part off.
     */
    protected String getContentType(final int formatType, final String encoding) {
        StringBuilder contentType = new StringBuilder();
        switch (formatType) {
        case 1:
            contentType.append("application/xml");
            break;
        case 2:
            contentType.append("application/json");
            break;
        case 4:
            contentType.append("text/html");
            break;
        case 8:
            contentType.append("text/plain");
            break;
        }
        if (encoding != null) {
            contentType.append("; charset=" + encoding);
        }
        return contentType.toString();
    }

    /**
     * Branches the same way as response(), so the content type chosen there matches the bytes
     * written here.
     */
    protected void setContents(final ContentsContext context) throws ServletException, IOException {
        HttpServletResponse response = context.getResponse();
        if (context.getResponseContents() instanceof Contents) {
            Contents contents = (Contents)context.getResponseContents();
            // The declared length is narrowed from long to int before it is set as Content-Length.
            response.setContentLength(Long.valueOf(contents.getContentLength()).intValue());
            InputStream in = contents.getInputStream();
            try {
                ServletOutputStream outputStream = response.getOutputStream();
                // The stream is copied in 4096-byte chunks until read() returns -1, and it is
                // closed in the finally block even if a write fails.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        } else {
            byte[] contents;
            // A nonzero template type selects template rendering, and zero selects formatter
            // serialization.
            if (context.getTemplateType() != 0) {
                contents = getTemplateByteArray(context);
            } else {
                contents = getResponseByteArray(context);
            }
            response.setContentLength(contents.length);
            response.getOutputStream().write(contents);
        }
    }

    protected byte[] getTemplateByteArray(final ContentsContext context) throws ServletException {
        try {
            String tmp;
            // Type 1 renders the template named by the context. Any other nonzero type renders
            // "layout.vm" from the same locale directory.
            if (context.getTemplateType() == 1) {
                tmp = _templateHandler.merge(context, _templateHandler
                                                          .getTemplateDir(context), context.getTemplate());
            } else {
                tmp = _templateHandler.merge(context, _templateHandler
                                                          .getTemplateDir(context), "layout.vm");
            }
            // The merged text is encoded with the context encoding. An unknown charset falls into
            // the catch, where it is logged and wrapped.
            return tmp.getBytes(context.getEncoding());
        } catch (final Exception e) {
            _logger.error(e.getMessage(), e);
            throw new ServletException(e);
        }
    }

    protected byte[] getResponseByteArray(final ContentsContext context) throws ServletException {
        int formatType = context.getFormatType();
        String encoding = context.getEncoding();
        Object contents = context.getResponseContents();
        ContentsFormatter formatter = context.getFormatter(formatType);
        // A formatter supplied by the context for this format takes precedence. Without one, the
        // built-in XML or JSON formatter is used.
        return formatter == null ? getResponseByteArray(formatType, encoding, contents) : formatter.format(contents, encoding);
    }

    /**
     * Formats 1, 4 and 8 all go through the XML formatter, and format 2 goes through JSON.
     */
    protected byte[] getResponseByteArray(int formatType, String encoding, Object contents) throws ServletException {
        switch (formatType) {
        case 1:
        case 4:
        case 8:
            return _xmlFormatter.format(contents, encoding);
        case 2:
            return _jsonFormatter.format(contents, encoding);
        default:
            // Any other format yields an empty body, so setContents() sends a Content-Length of 0.
            return new byte[0];
        }
    }

    public DateFormat getDateFormat() {
        return _dateInstance.get();
    }
}
