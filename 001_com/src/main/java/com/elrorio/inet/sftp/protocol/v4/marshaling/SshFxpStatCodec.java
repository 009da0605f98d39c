/*
 * Converts a stat request between the stream and SshFxpStat: a request id, a UTF-8 path and a
 * 32-bit flag word. It matches the lstat codec field for field and differs only in the message
 * class it builds and casts.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        // FileAttributeFlagsFormat.parse maps the flag word to a FileAttributeFlags, and write
        // turns it back into an int with format.
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
        return new SshFxpStat(id, path, flags);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpStat message = (SshFxpStat) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(message.flags), out);
    }
}
