/*
 * Converts an lstat request between the stream and SshFxpLstat, in the fixed order request id,
 * UTF-8 path, then a 32-bit attribute flag word. read and write walk the fields in the same order,
 * so reordering either side alone breaks the other.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpLstat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstatCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        // FileAttributeFlagsFormat turns the raw uint32 into a FileAttributeFlags, and write
        // applies the matching format call to get the word back.
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
        return new SshFxpLstat(id, path, flags);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpLstat message = (SshFxpLstat) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(message.flags), out);
    }
}
