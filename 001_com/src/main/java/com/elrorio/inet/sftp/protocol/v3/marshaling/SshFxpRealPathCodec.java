/*
 * Decodes and encodes a real-path request as a 32-bit request id followed by one UTF-8 path
 * string. Both methods use the same field order, so a written message reads back unchanged.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRealPath;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRealPathCodec implements DataCodec<Message> {

    /**
     * Fields must be consumed in wire order, id first, because each read advances the shared
     * stream.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        return new SshFxpRealPath(id, path);
    }

    public void write(Message value, OutputStream out) throws IOException {
        // Any other Message subtype fails this cast with ClassCastException before a byte is
        // written.
        SshFxpRealPath message = (SshFxpRealPath) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
    }
}
