/*
 * Warning message body: free text as UTF-8, ended by a line feed on write and by a line feed or
 * end of stream on read.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * {@link WarningMessage} codec.
 */
public class WarningMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        try {
            // The terminating line feed is consumed and not kept in the text.
            String message = readLine(in);
            return new WarningMessage(message);
        } catch (Exception e) {
            throw IOTools.ioException(e);
        }
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        WarningMessage message = (WarningMessage) value;
        // Text with an embedded line feed would be cut at that point when read back.
        byte[] bytes = message.message.getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.write(EOL);
    }

}
