/*
 * Converts a readdir request between the stream and SshFxpReaddir: a request id and a handle byte
 * string.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpReaddir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReaddirCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The handle uses the byte form of StringCodec so it passes through with no text decoding,
        // the same way the handle reply codec reads it.
        byte[] handle = StringCodec.readValue(in);
        return new SshFxpReaddir(id, handle);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpReaddir message = (SshFxpReaddir) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
    }
}
