/*
 * Marshals a rename request as a 32-bit id followed by two UTF-8 strings: the old path, then the
 * new path.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRename;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRenameCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String oldPath = StringCodec.readUtf8Value(in);
        // Both paths are read one after the other from the same stream, so swapping these lines
        // would silently exchange source and destination.
        String newPath = StringCodec.readUtf8Value(in);
        return new SshFxpRename(id, oldPath, newPath);
    }

    public void write(Message value, OutputStream out) throws IOException {
        SshFxpRename message = (SshFxpRename) value;
        Uint32Codec.writeValue(message.id, out);
        // The old path must precede the new path to match the order read() expects.
        StringCodec.writeUtf8Value(message.oldPath, out);
        StringCodec.writeUtf8Value(message.newPath, out);
    }
}
