/*
 * Converts a rename request between the stream and SshFxpRename: a request id, then the old path
 * and the new path, both as UTF-8 strings.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRename;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRenameCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The two paths have the same type, so only their order tells them apart: the first string
        // read is oldPath and the second is newPath, and write must keep that order.
        String oldPath = StringCodec.readUtf8Value(in);
        String newPath = StringCodec.readUtf8Value(in);
        return new SshFxpRename(id, oldPath, newPath);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpRename message = (SshFxpRename) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.oldPath, out);
        StringCodec.writeUtf8Value(message.newPath, out);
    }
}
