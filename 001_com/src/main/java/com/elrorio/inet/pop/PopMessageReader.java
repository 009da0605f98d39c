/*
 * Character reader over a RETR reply that stops at the CR LF period CR LF terminator and removes
 * the period the server doubled at the start of a line. Each character from the underlying decoder
 * goes through read(), which tracks the terminator match and the last two characters; the array
 * read just loops over read(). The terminator's own characters are returned to the caller before
 * -1, and after that every call returns -1 without touching the stream. Pop hands this reader its
 * shared input stream, so any read-ahead done while decoding may take bytes beyond the reply.
 */
package com.elrorio.inet.pop;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PopMessageReader extends InputStreamReader {
    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final byte PERIOD = 46;
    private static final byte[] DELIM = new byte[]{13, 10, 46, 13, 10};
    /**
     * count is how many terminator characters have matched in a row; prev and prev2 are the last
     * two characters seen.
     */
    private int count;
    private int current;
    private int prev;
    private int prev2;
    private boolean leadingPeriod;

    public PopMessageReader(InputStream input) {
        super(input);
        this.count = 0;
        this.current = -1;
        this.prev = -1;
        this.prev2 = -1;
        this.leadingPeriod = false;
    }

    @Override
    public int read(char[] cbuf, int offset, int length) throws IOException {
        int charsRead = 0;

        for(int i = 0; i < length; ++i) {
            this.current = this.read();
            if (this.current == -1) {
                // -1 is returned only when no character was read, so the end of stream is never
                // hidden behind a partly filled buffer.
                if (charsRead == 0) {
                    return -1;
                }

                return charsRead;
            }

            ++charsRead;
            cbuf[offset++] = (char)this.current;
        }

        return charsRead;
    }

    @Override
    public int read() throws IOException {
        // end of message once the CRLF.CRLF terminator has been read
        if (this.count == DELIM.length) {
            return -1;
        } else {
            this.current = super.read();
            if (DELIM[this.count] == this.current) {
                ++this.count;
            } else {
                // A mismatched character restarts the match and may itself start a new one, so CR
                // LF CR leaves count at 1.
                if (this.count != 0) {
                    this.count = 0;
                }

                if (DELIM[this.count] == this.current) {
                    ++this.count;
                }
            }

            if (this.current == 46) {
                if (this.prev == 10 && this.prev2 == 13) {
                    this.leadingPeriod = true;
                } else if (this.prev == 46) {
                    if (this.leadingPeriod) {
                        // skip the period added by the server
                        this.leadingPeriod = false;
                        // The doubled period is dropped by returning the following character
                        // instead, which is matched against the terminator as usual.
                        this.current = this.read();
                    } else {
                        this.leadingPeriod = false;
                    }
                } else {
                    this.leadingPeriod = false;
                }
            } else {
                this.leadingPeriod = false;
            }

            this.prev2 = this.prev;
            this.prev = this.current;
            return this.current;
        }
    }
}
