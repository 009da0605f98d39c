/*
 * Describes a single REST call. Subclasses supply the path and the HTTP method, and may supply a
 * body, headers and query parameters; TableauClient reads these when it builds the request.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.rest;

import com.google.gson.Gson;
import com.pelvonia.asteria.httpclient.HttpMethod;
import com.pelvonia.imime.Part;

import java.util.HashMap;
import java.util.Map;

public abstract class TableauMethod {
    /**
     * Available to subclasses for turning request objects into JSON.
     */
    protected Gson _gson = new Gson();

    protected abstract String getPath();

    protected abstract HttpMethod getHttpMethod();

    /**
     * getRequestObject is called again here, so subclasses should return the same object on each
     * call.
     */
    protected boolean isMultipart() {
        Object requestObject = this.getRequestObject();
        return requestObject != null
                && requestObject instanceof Part;
    }

    protected Object getRequestObject() {
        return null;
    }

    /**
     * A new empty map is returned on each call, so the default adds no headers or parameters.
     */
    protected Map<String, String> getHttpHeaders() {
        return new HashMap<>();
    }

    protected Map<String, String> getRequestParameters() {
        return new HashMap<>();
    }
}
