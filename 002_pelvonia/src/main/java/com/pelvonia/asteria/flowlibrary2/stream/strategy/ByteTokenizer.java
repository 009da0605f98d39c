/*
 * Splits a byte array into lines, treating each CR or LF byte as a separator and skipping empty
 * lines. Each call to next scans on from the saved position and reports the start and length of
 * the next non-empty run, or null once the data is used up.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

class ByteTokenizer extends AbstractByteTokenizer
{
    private static final byte CR = 0x0d;
    private static final byte LF = 0x0a;

    private int pos      = 0;
    private byte[] data;
    /**
     * One Result is reused for every call, so its values change on the next call to next.
     */
    private Result ret = new Result();

    public ByteTokenizer(byte[] data)
    {
        this.data = data;
    }

    public Result next()
    {
        int     spos  = pos;
        boolean bStart = false;

        while(pos < data.length) {
            byte b = data[pos];

            // The token ends before pos is advanced, so the separator is skipped on the following
            // call; "ab\r\ncd" gives (0,2) and then (4,2).
            if((b == CR) || (b == LF)) {
                if(bStart) {
                    return (ret.set(spos, pos - spos));
                }
            } else if(!bStart) {
                bStart = true;
                spos    = pos;
            }

            ++pos;
        }

        if(bStart) {
            return (ret.set(spos, pos - spos));
        } else {
            return(null);
        }
    }

    public class Result extends AbstractResult
    {
        public int spos;
        public int length;

        public byte[] getData()
        {
            return data;
        }

        public int getSpos()
        {
            return spos;
        }

        public int getLength()
        {
            return length;
        }

        public Result set(int spos, int length)
        {
            this.spos   = spos;
            this.length = length;
            return(this);
        }
    }
}
