/*
 * Thrown by TableauClient when the server answers with status 400 or higher, carrying the parsed
 * error and the status line.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest;

import com.pelvonia.asteria.flowlibrary2.component.tableau.rest.json.Error;

public class TableauApiException extends Exception {
    /**
     * Null when the error body was missing or was not parseable JSON.
     */
    private Error _error;

    private String _statusLine;

    /**
     * No message is passed to super, so getMessage() returns null.
     */
    public TableauApiException(Error error, String statusLine) {
        _error = error;
        _statusLine = statusLine;
    }

    public Error getError() {
        return _error;
    }

    public String getStatusLine() {
        return _statusLine;
    }
}
