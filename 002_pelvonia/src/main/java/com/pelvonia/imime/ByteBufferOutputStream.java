package com.pelvonia.imime;

import java.io.OutputStream;

/**
 An OutputStream collecting the written bytes into a ByteBuffer.
 */
public class ByteBufferOutputStream extends OutputStream {
    private final ByteBuffer _str;

    public ByteBufferOutputStream() { this(new ByteBuffer()); }

    public ByteBufferOutputStream( ByteBuffer str ) { _str = str; }

    public void write( int b ) { _str.append(b); }

    public void write( byte[] b,int off,int len ) { _str.append(b,off,len); }

    /** @return the buffer holding what was written (not a copy) */
    public ByteBuffer getBuffer() { return(_str); }
}
