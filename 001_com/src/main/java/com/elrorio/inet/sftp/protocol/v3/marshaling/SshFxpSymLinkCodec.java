/*
 * Marshals a symbolic-link request as a 32-bit id followed by two UTF-8 strings: the link path,
 * then the target path.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSymLink;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSymLinkCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The link path is read before the target path. write() uses the same order, so the pair
        // round-trips with each path keeping its role.
        String linkPath = StringCodec.readUtf8Value(in);
        String targetPath = StringCodec.readUtf8Value(in);
        return new SshFxpSymLink(id, linkPath, targetPath);
    }

    public void write(Message value, OutputStream out) throws IOException {
        // Any other Message type fails this cast with ClassCastException.
        SshFxpSymLink message = (SshFxpSymLink) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.linkPath, out);
        StringCodec.writeUtf8Value(message.targetPath, out);
    }
}
