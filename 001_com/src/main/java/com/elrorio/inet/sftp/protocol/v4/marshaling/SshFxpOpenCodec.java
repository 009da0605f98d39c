/*
 * Converts an open request between the stream and SshFxpOpen in the order request id, UTF-8
 * filename, 32-bit open flag word, attribute block. read and write list these steps in the same
 * order, so any change must be made to both.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.FileOpenFlags;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpOpen;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpenCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        String filename = StringCodec.readUtf8Value(in);
        // FileOpenFlagsFormat parses the flag word into a FileOpenFlags, and write turns it back
        // with FileOpenFlagsFormat.format before the attributes.
        FileOpenFlags openFlags = FileOpenFlagsFormat.parse(Uint32Codec.readValue(in));
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpOpen(id, filename, openFlags, attributes);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // A value that is not an SshFxpOpen makes this cast throw ClassCastException.
        SshFxpOpen message = (SshFxpOpen) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeUtf8Value(message.filename, out);
        Uint32Codec.writeValue(FileOpenFlagsFormat.format(message.openFlags), out);
        FileAttributesCodec.writeValue(message.attributes, out);
    }
}
