package com.elrorio.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data source kept in memory. Each input stream reads the current content from the start; each
 * output stream starts the content afresh, and what it writes becomes the content.
 */
public class MemorySource implements DataSource {

    private byte[] data;

    public MemorySource(byte[] data) {
        this.data = data;
    }

    public MemorySource() {
        this(new byte[0]);
    }

    /**
     * The current content.
     */
    public byte[] buffer() {
        return data;
    }

    @Override
    public boolean readAllowed() {
        return true;
    }

    @Override
    public boolean writeAllowed() {
        return true;
    }

    @Override
    public InputStream getInputStream() {
        return new java.io.ByteArrayInputStream(data);
    }

    @Override
    public OutputStream getOutputStream() {
        data = new byte[0];
        return new java.io.ByteArrayOutputStream() {
            @Override
            public void flush() {
                data = toByteArray();
            }

            @Override
            public void close() {
                data = toByteArray();
            }
        };
    }

    @Override
    public String toString() {
        return "MemorySource {length=" + data.length + '}';
    }
}
