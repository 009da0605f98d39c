/*
 * Marshals a write request as a 32-bit id, the handle as a byte string, a 64-bit file offset and
 * the data as a byte string. The handle and data are raw bytes, not UTF-8 text, and writing can
 * send a slice of a larger buffer.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpWrite;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpWriteCodec implements DataCodec<Message> {

    public Message read(
        InputStream in)
        throws IOException {
        int id = Uint32Codec.readValue(in);
        // The handle is opaque bytes, so it is read without UTF-8 decoding.
        byte[] handle = StringCodec.readValue(in);
        // The 64-bit offset sits between the handle and the data.
        long offset = Uint64Codec.readValue(in);
        byte[] data = StringCodec.readValue(in);
        return new SshFxpWrite(id, handle, offset, data);
    }

    public void write(
        Message value,
        OutputStream out)
        throws IOException {
        SshFxpWrite message = (SshFxpWrite) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
        Uint64Codec.writeValue(message.offset, out);
        // Only dataLength bytes of data, starting at dataOffset, are sent, so data may be larger
        // than the payload. For example, a 8192-byte array with dataOffset 1024 and dataLength 512
        // sends bytes 1024 to 1535.
        StringCodec.writeValue(message.data, message.dataOffset, message.dataLength, out);
    }

}
