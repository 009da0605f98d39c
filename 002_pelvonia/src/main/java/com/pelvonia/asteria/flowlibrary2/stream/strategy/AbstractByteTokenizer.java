package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import java.io.IOException;

/**
 * Splits bytes into lines. Runs of CR and LF are skipped, so an empty line is never returned.
 */
abstract class AbstractByteTokenizer
{
    /**
     * Returns the next line, or null when no line remains. The returned object may be reused by
     * the next call.
     */
    public abstract AbstractResult next() throws IOException;

    /**
     * A line: getLength() bytes of getData() starting at getSpos().
     */
    public abstract static class AbstractResult
    {
        public abstract byte[] getData();

        public abstract int getSpos();

        public abstract int getLength();
    }
}
