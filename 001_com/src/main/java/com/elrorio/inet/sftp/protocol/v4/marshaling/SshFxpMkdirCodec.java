/*
 * Converts a mkdir request between the stream and SshFxpMkdir: a request id, a UTF-8 path, then a
 * full attribute block handled by FileAttributesCodec.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpMkdir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpMkdirCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        // The attribute block is the last field, so FileAttributesCodec decides how many more
        // bytes this message consumes.
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpMkdir(id, path, attributes);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // Only an SshFxpMkdir may be passed; any other Message makes the cast throw.
        SshFxpMkdir message = (SshFxpMkdir) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
        FileAttributesCodec.writeValue(message.attributes, out);
    }
}
