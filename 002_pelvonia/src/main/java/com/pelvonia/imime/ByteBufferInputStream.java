package com.pelvonia.imime;

import java.io.ByteArrayInputStream;

/**
 An InputStream reading the content of a ByteBuffer as it was when the stream was made.
 */
public class ByteBufferInputStream extends ByteArrayInputStream {
    public ByteBufferInputStream( ByteBuffer str ) {
        super(str.toByteArray());
    }
}
