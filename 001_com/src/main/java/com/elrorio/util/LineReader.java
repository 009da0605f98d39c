/*
 * Reads lines of bytes from the wrapped stream, splitting on a delimiter sequence (CR LF by
 * default) and decoding each line with a named charset or the platform default. readLine appends
 * bytes to a ByteBuffer one at a time, tracks how much of the delimiter has matched, and strips
 * the delimiter from the result. hasDelimiter reports whether the last line ended with it, and
 * once endOfStream is set, every later call returns null.
 */
package com.elrorio.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class LineReader extends FilterInputStream {
    private char[] delim = new char[]{'\r', '\n'};
    private boolean hasDelimiter = false;
    private boolean endOfStream = false;

    public LineReader(InputStream in) {
        super(in);
    }

    public LineReader(InputStream in, char[] delim) {
        this(in);
        this.delim = delim;
    }

    public boolean hasDelimiter() {
        return hasDelimiter;
    }

    public String readLine(String encoding)
        throws IOException {
        hasDelimiter = false;
        ByteBuffer buffer = new ByteBuffer();
        int count = 0;
        int b;
        byte[] data;
        if (endOfStream) {
            return null;
        } else {
            while (!endOfStream) {
                b = in.read();
                if (b == -1) {
                    endOfStream = true;
                    break;
                } else {
                    buffer.append((byte) b);
                }

                // count is the length of the delimiter prefix matched so far. On a mismatch it
                // restarts at zero and the same byte is tested again as a first delimiter char, so
                // with CR LF the bytes CR CR LF still end at the second CR.
                if (delim[count] == b) {
                    ++count;
                } else {
                    if (count != 0) {
                        count = 0;
                    }

                    if (delim[count] == b) {
                        ++count;
                    }
                }

                if (count == delim.length) {
                    hasDelimiter = true;
                    break;
                }
            }

            data = null;
            if (hasDelimiter) {
                if (endOfStream && buffer.length() == delim.length) {
                    return null;
                }

                // The delimiter bytes are the last ones appended, so the line is the buffer minus
                // its final delim.length bytes. Without a delimiter, the whole remainder is
                // returned, so a stream ending in the delimiter yields one empty string before
                // null.
                data = new byte[buffer.length() - delim.length];
            } else {
                data = new byte[buffer.length()];
            }

            System.arraycopy(buffer.toByteArray(), 0, data, 0, data.length);
            if (encoding != null) {
                return new String(data, Charset.forName(encoding));
            } else {
                return new String(data, Charset.defaultCharset());
            }
        }
    }

    public String readLine()
        throws IOException {
        return readLine(null);
    }
}
