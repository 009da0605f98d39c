/*
 * Implements CompressionService by wrapping streams in deflating and inflating filters.
 */
package com.elrorio.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public class ZipCompressionService implements CompressionService {

    @Override
    public InputStream compress(InputStream base) {
        return new DeflaterInputStream(base);
    }

    @Override
    public OutputStream decompress(OutputStream base) {
        // Written compressed bytes are inflated with a default zlib Inflater before reaching the
        // base stream.
        return new InflaterOutputStream(base);
    }
}
