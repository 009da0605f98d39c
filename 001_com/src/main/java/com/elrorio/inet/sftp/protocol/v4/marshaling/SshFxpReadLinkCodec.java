/*
 * Converts a readlink request between the stream and SshFxpReadLink; the body is a request id
 * followed by a UTF-8 path.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReadLink;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadLinkCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // Read as UTF-8 text into a String, not as raw bytes.
        String path = StringCodec.readUtf8Value(in);
        return new SshFxpReadLink(id, path);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // write emits the fields in the same order read consumes them, id first, so the two stay
        // symmetric.
        SshFxpReadLink message = (SshFxpReadLink) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
    }
}
