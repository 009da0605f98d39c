/*
 * Converts an opendir request between the stream and SshFxpOpendir; the body is just a request id
 * followed by a UTF-8 path.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpendir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpendirCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The path is decoded as UTF-8 text, unlike the handle fields of other codecs here, which
        // stay as raw bytes.
        String path = StringCodec.readUtf8Value(in);
        return new SshFxpOpendir(id, path);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // Passing any other Message subtype makes this cast throw.
        SshFxpOpendir message = (SshFxpOpendir) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
    }
}
