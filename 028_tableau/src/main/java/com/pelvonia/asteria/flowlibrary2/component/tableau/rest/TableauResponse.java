/*
 * Holds the status code, status line and UTF-8 decoded body of a reply whose status was below 400.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest;

public class TableauResponse {
    private int _statusCode;

    private String _statusLine;

    private String _responseJson;

    public TableauResponse(int statusCode, String statusLine, String responseJson) {
        _statusCode = statusCode;
        _statusLine = statusLine;
        _responseJson = responseJson;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public String getStatusLine() {
        return _statusLine;
    }

    /**
     * Null when the reply had no body.
     */
    public String getResponseJson() {
        return _responseJson;
    }
}
