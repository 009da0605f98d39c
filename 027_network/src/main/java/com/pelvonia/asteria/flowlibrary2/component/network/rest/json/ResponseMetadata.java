/*
 * Carries one cursor string from response metadata, read and written through plain accessors.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.rest.json;

public class ResponseMetadata {
    private String next_cursor;

    public String getNextCursor() {
        return next_cursor;
    }

    public void setNextCursor(String nextCursor) {
        this.next_cursor = nextCursor;
    }
}
