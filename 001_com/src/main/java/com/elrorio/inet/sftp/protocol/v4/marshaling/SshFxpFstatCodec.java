/*
 * Reads and writes the body of an fstat request: a uint32 request id, a handle as a
 * length-prefixed byte string, then a uint32 bitmask of requested attributes.
 * FileAttributeFlagsFormat converts that bitmask to and from a FileAttributeFlags value.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributeFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFstat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFstatCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        // The flags are sent as a plain uint32 and only become a FileAttributeFlags object after
        // parse.
        FileAttributeFlags flags = FileAttributeFlagsFormat.parse(Uint32Codec.readValue(in));
        return new SshFxpFstat(id, handle, flags);
    }

    public void write(Message value, OutputStream out) throws IOException {
        SshFxpFstat message = (SshFxpFstat) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
        // format turns the flags back into the same uint32 that parse reads, keeping the field
        // order used by read.
        Uint32Codec.writeValue(FileAttributeFlagsFormat.format(message.flags), out);
    }

}
