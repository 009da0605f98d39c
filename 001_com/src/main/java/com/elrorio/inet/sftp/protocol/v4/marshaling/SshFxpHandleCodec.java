/*
 * Decodes and encodes a handle reply: a request id followed by an opaque handle byte string,
 * turned into or taken from an SshFxpHandle.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpHandle;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpHandleCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // Read with the byte form, not readUtf8Value, so the handle is passed on as opaque bytes
        // with no text decoding.
        byte[] handle = StringCodec.readValue(in);
        return new SshFxpHandle(id, handle);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpHandle message = (SshFxpHandle) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
    }
}
