package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.io.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base abstract codec.
 */
public abstract class CodecBase implements DataCodec<Message> {

    /**
     * Terminator written after every text message and expected by the line readers.
     */
    protected static final char EOL = '\n';

    /**
     * Reads a line of text. A line is considered to be terminated by a line feed ('\n') or end of stream.
     *
     * @param in Source for reader, cannot be {@code null}.
     * @return String line.
     * @throws java.io.IOException If an I/O error has occurred.
     */
    protected String readLine(InputStream in) throws IOException {
        // Bytes are collected raw and decoded once as UTF-8, so multi-byte characters are not
        // split. The line feed is consumed but not returned.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        // End of stream also ends the line, so an empty stream yields an empty string; a carriage
        // return is kept as text.
        while (!eof(read = in.read()) && read != EOL)
            buffer.write(read);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns whether read result is <EOF>.
     *
     * @param read Value to check.
     * @return {@code True} as <EOF> reached, {@code false} otherwise.
     */
    protected boolean eof(int read) {
        return read == -1;
    }

}
