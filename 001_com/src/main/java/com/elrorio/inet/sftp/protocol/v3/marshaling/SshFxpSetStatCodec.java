/*
 * Marshals a set-attributes-by-path request as a 32-bit id, a UTF-8 path, and then a file
 * attribute block. FileAttributesCodec encodes and decodes the attribute block.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpSetStat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetStatCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String path = StringCodec.readUtf8Value(in);
        // The attribute block comes last. FileAttributesCodec parses it from where the path string
        // ended, so the path must be fully consumed first.
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpSetStat(id, path, attributes);
    }

    public void write(Message value, OutputStream out) throws IOException {
        SshFxpSetStat message = (SshFxpSetStat) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.path, out);
        // The attributes are written last to mirror read(); FileAttributesCodec decides the
        // attribute layout itself.
        FileAttributesCodec.writeValue(message.attributes, out);
    }
}
