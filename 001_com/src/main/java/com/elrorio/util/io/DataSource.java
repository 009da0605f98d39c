package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Somewhere data can be read from and/or written to through streams.
 */
public interface DataSource {

    boolean readAllowed();

    boolean writeAllowed();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
