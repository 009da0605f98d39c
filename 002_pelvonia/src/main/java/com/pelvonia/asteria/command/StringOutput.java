/*
 * Collects every written string into an in-memory buffer, sized for 512 characters at first, which
 * toString returns. close does nothing, so the text stays readable afterwards.
 */
package com.pelvonia.asteria.command;

import java.io.IOException;

public class StringOutput implements Output {
    private StringBuilder _buf = null;
    
    public StringOutput() {
        this(512);
    }
    
    public StringOutput(int initial) {
        _buf = new StringBuilder(initial);
    }
    
    public void write(String str) throws IOException {
        _buf.append(str);
    }
                
    public void close() {}
    
    public String toString() {
        return _buf.toString();
    }
}
