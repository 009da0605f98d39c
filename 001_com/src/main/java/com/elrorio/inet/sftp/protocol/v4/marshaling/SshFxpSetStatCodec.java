/*
 * Converts a setstat request between the stream and SshFxpSetStat: a request id, a UTF-8 path,
 * then an attribute block read and written by FileAttributesCodec.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpSetStat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetStatCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        // The whole attribute block is handed to FileAttributesCodec, which the mkdir, open and
        // name codecs also use, so a change there affects all of them.
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpSetStat(id, path, attributes);
    }

    @Override
    public void write(Message msg, OutputStream out) throws IOException {
        // An argument that is not an SshFxpSetStat makes this cast throw.
        SshFxpSetStat message = (SshFxpSetStat) msg;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
        FileAttributesCodec.writeValue(message.attributes, out);
    }
}
