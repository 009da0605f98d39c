package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits an input stream into lines, like ByteTokenizer does for a byte array. Runs of CR and LF
 * are skipped, so an empty line is never returned. The stream is read one byte at a time, so it
 * should be buffered.
 */
class ByteStreamTokenizer extends AbstractByteTokenizer
{
    private static final int CR = 0x0d;
    private static final int LF = 0x0a;

    private InputStream is;
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private Result ret = new Result();

    public ByteStreamTokenizer(InputStream is)
    {
        this.is = is;
    }

    public Result next() throws IOException
    {
        buf.reset();
        int b;
        while ((b = is.read()) != -1) {
            if ((b == CR) || (b == LF)) {
                if (buf.size() > 0) {
                    break;
                }
            } else {
                buf.write(b);
            }
        }
        if (buf.size() == 0) {
            return null;
        }
        ret.data = buf.toByteArray();
        return ret;
    }

    private static class Result extends AbstractResult
    {
        byte[] data;

        public byte[] getData()
        {
            return data;
        }

        public int getSpos()
        {
            return 0;
        }

        public int getLength()
        {
            return data.length;
        }
    }
}
