/*
 * Adapts a byte stream to the Output interface by printing each string through a PrintStream.
 * Closing it closes that PrintStream and the stream beneath it.
 */
package com.pelvonia.asteria.command;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class StreamOutput implements Output {
    private PrintStream _stream = null;
    
    public StreamOutput(OutputStream os) {
        this(new PrintStream(os));
    }
    
    public StreamOutput(PrintStream ps) {
        _stream = ps;
    }
    
    public void write(String str) throws IOException {
        _stream.print(str);
    }
                
    public void close() {
        _stream.close();
    }
}
