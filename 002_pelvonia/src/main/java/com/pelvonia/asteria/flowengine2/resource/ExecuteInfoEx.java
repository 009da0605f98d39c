/*
 * Formats a message with the id given at construction inserted, in brackets and followed by a
 * space, between the header and the message body.
 */
package com.pelvonia.asteria.flowengine2.resource;

public class ExecuteInfoEx extends ExecuteInfo {
    private String _id;
    
    public ExecuteInfoEx(String id) {
        _id = id;
    }

    @Override
    public String format(int code, Object p1, Object p2, Object p3) {
        StringBuilder buf = new StringBuilder(100);
        appendHeader(buf, code);
        buf.append('[').append(_id).append("] ");
        appendMessage(buf, code, p1, p2, p3);
        return buf.toString();
    }
}
