/*
 * Converts a realpath request between the stream and SshFxpRealPath; the body is only a request id
 * followed by a UTF-8 path.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRealPath;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRealPathCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The id is read before the path and written before it, and both sides must keep that
        // order for the bytes to line up.
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        return new SshFxpRealPath(id, path);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpRealPath message = (SshFxpRealPath) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
    }
}
