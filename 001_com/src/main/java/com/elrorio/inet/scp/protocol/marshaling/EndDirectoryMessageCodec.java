/*
 * The end-directory message body is a single line-feed byte with no content.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link EndDirectoryMessage} codec.
 */
public class EndDirectoryMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        // The byte is masked to 0–255 before the comparison; any value other than a line feed is
        // rejected.
        int eol = ByteCodec.readValue(in) & 0xFF;
        if (eol != EOL)
            throw new IOException("Error reading message.");
        return new EndDirectoryMessage();
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        out.write(EOL);
    }

}
