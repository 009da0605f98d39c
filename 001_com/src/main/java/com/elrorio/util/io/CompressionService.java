package com.elrorio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps streams so that data read through the input side comes out compressed, and data written
 * to the output side is decompressed on its way to the base stream.
 */
public interface CompressionService {

    InputStream compress(InputStream base) throws IOException;

    OutputStream decompress(OutputStream base) throws IOException;
}
