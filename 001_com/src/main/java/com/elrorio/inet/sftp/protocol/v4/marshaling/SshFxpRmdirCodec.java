/*
 * Converts an rmdir request between the stream and SshFxpRmdir; the body is a request id and a
 * UTF-8 path.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRmdir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRmdirCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        return new SshFxpRmdir(id, path);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // Any Message other than SshFxpRmdir makes this cast throw ClassCastException; write then
        // emits the id before the path, matching read.
        SshFxpRmdir message = (SshFxpRmdir) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
    }
}
