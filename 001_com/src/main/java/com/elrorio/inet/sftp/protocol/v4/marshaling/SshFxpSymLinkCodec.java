/*
 * Converts a symlink request between the stream and SshFxpSymLink: a request id, then linkPath and
 * targetPath as UTF-8 strings.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSymLink;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSymLinkCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The first string read becomes linkPath and the second targetPath; write emits them in
        // that same order, so swapping either side alone swaps the two paths on the wire.
        String linkPath = StringCodec.readUtf8Value(in);
        String targetPath = StringCodec.readUtf8Value(in);
        return new SshFxpSymLink(id, linkPath, targetPath);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpSymLink message = (SshFxpSymLink) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.linkPath, out);
        StringCodec.writeUtf8Value(message.targetPath, out);
    }
}
