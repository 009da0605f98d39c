/*
 * Pairs one codec for incoming messages with another for outgoing ones, so each direction of the
 * HTTP proxy exchange can use its own format behind a single DataCodec. Reads pass straight
 * through to the reading codec. Writes go to the writing codec and are then flushed.
 */
package com.elrorio.inet.proxy.http.protocol.marshaling;

import com.elrorio.inet.proxy.http.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageCodec implements DataCodec<Message> {
    private final DataCodec<Message> readingCodec;
    private final DataCodec<Message> writingCodec;

    public MessageCodec(DataCodec<Message> readingCodec, DataCodec<Message> writingCodec) {
        Parameters.assertNotNull(readingCodec);
        this.readingCodec = readingCodec;
        Parameters.assertNotNull(writingCodec);
        this.writingCodec = writingCodec;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        return readingCodec.read(in);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        writingCodec.write(value, out);
        // The flush pushes any bytes buffered in out onto the wire as soon as a message is
        // written.
        out.flush();
    }
}
