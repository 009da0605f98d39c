package com.elrorio.util.net.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection carrying a plain byte stream, read and written by blocking calls. A read returns
 * -1 at the end of the stream.
 */
public interface SyncRawConnection extends Connection {

    int read() throws ConnectionException;

    int read(byte[] data, int offset, int length) throws ConnectionException;

    void write(byte data) throws ConnectionException;

    void write(byte[] data, int offset, int length) throws ConnectionException;

    void flush() throws ConnectionException;

    /**
     * Reads from a raw connection. Closing the stream closes the connection.
     */
    class ConnectionInputStream extends InputStream {
        private final SyncRawConnection connection;

        public ConnectionInputStream(SyncRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public int read() throws IOException {
            return connection.read();
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            return connection.read(data, offset, length);
        }

        @Override
        public void close() {
            connection.close();
        }
    }

    /**
     * Writes to a raw connection. Closing the stream flushes and closes the connection.
     */
    class ConnectionOutputStream extends OutputStream {
        private final SyncRawConnection connection;

        public ConnectionOutputStream(SyncRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public void write(int data) throws IOException {
            connection.write((byte) data);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            connection.write(data, offset, length);
        }

        @Override
        public void flush() throws IOException {
            connection.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                if (!connection.closed()) {
                    connection.flush();
                }
            } finally {
                connection.close();
            }
        }
    }
}
