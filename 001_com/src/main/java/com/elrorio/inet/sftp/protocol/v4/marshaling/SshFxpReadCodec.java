/*
 * Converts a read request between the stream and SshFxpRead: request id, opaque handle bytes, a
 * 64-bit offset and a 32-bit length.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRead;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        // The offset comes back as a Java long, so an unsigned value of 2^63 or more shows up
        // negative.
        long offset = Uint64Codec.readValue(in);
        // Likewise the length is an int, so a value of 2^31 or more arrives negative and is passed
        // on without a check here.
        int length = Uint32Codec.readValue(in);
        return new SshFxpRead(id, handle, offset, length);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpRead message = (SshFxpRead) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
        Uint64Codec.writeValue(message.offset, out);
        Uint32Codec.writeValue(message.length, out);
    }
}
