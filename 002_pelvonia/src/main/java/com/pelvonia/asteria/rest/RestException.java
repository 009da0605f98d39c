/*
 * Carries an HTTP status code and a list of response headers for a failed REST call, so an error
 * can be sent back with that status and those headers.
 */
package com.pelvonia.asteria.rest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;

public class RestException extends Exception
{
    private int _statusCode;
    private List<Header> _errorResponseHeader;

    public RestException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        _statusCode = statusCode;
        // Every constructor delegates here, so the header list is never null and starts empty
        // until addResponseHeader fills it.
        _errorResponseHeader = new ArrayList<>();
    }

    public RestException(int statusCode, String message)
    {
        this(statusCode, message, null);
    }

    public RestException(int statusCode, Throwable cause)
    {
        // The cause must be non-null, because its message becomes this exception's message.
        this(statusCode, cause.getMessage(), cause);
    }

    public RestException(int statusCode)
    {
        this(statusCode, null, null);
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    public void addResponseHeader(Header header)
    {
        _errorResponseHeader.add(header);
    }

    public List<Header> getErrorResponseHeader()
    {
        return _errorResponseHeader;
    }
}
