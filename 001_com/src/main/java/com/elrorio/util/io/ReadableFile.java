/*
 * Pairs a permission check with a read that yields a typed value.
 */
package com.elrorio.util.io;

import java.io.IOException;

public interface ReadableFile<T> {

    boolean readAllowed();
    T read() throws IOException;
}
