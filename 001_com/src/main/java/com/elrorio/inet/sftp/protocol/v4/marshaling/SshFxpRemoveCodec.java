/*
 * Converts a remove request between the stream and SshFxpRemove: a request id followed by a UTF-8
 * filename.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpRemove;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRemoveCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The filename is decoded as UTF-8 into a String, and write uses the matching
        // writeUtf8Value call.
        String filename = StringCodec.readUtf8Value(in);
        return new SshFxpRemove(id, filename);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // Any Message other than SshFxpRemove makes this cast throw.
        SshFxpRemove message = (SshFxpRemove) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.filename, out);
    }
}
