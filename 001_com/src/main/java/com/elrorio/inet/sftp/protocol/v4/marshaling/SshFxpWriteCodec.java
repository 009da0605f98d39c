/*
 * Decodes and encodes the write request body in a fixed order: 32-bit request id, the handle as a
 * length-prefixed string, 64-bit file offset, then the data as a length-prefixed string.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpWrite;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpWriteCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        final int id = Uint32Codec.readValue(in);
        final byte[] handle = StringCodec.readValue(in);
        final long offset = Uint64Codec.readValue(in);
        final byte[] data = StringCodec.readValue(in);
        return new SshFxpWrite(id, handle, offset, data);
    }

    public void write(Message value, OutputStream out) throws IOException {
        final SshFxpWrite message = (SshFxpWrite) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
        Uint64Codec.writeValue(message.offset, out);
        // Only the dataLength bytes starting at dataOffset in the data array are written, so the
        // encoded length follows that slice rather than the full size of the array.
        StringCodec.writeValue(message.data, message.dataOffset, message.dataLength, out);
    }
}
