/*
 * Pairs a permission check with a write that stores a typed value.
 */
package com.elrorio.util.io;

import java.io.IOException;

public interface WritableFile<T> {

    boolean writeAllowed();
    void write(T value) throws IOException;
}
