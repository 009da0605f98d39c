/*
 * Converts a status reply between the stream and SshFxpStatus: a request id, a 32-bit status code,
 * a UTF-8 message text and a UTF-8 language tag.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStatus;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatusCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The code is kept as the raw int, with no mapping to named values in this codec.
        int code = Uint32Codec.readValue(in);
        String message = StringCodec.readUtf8Value(in);
        // Both text fields are always read and written, in message-then-tag order, even when
        // empty.
        String languageTag = StringCodec.readUtf8Value(in);
        return new SshFxpStatus(id, code, message, languageTag);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpStatus message = (SshFxpStatus) value;
        Uint32Codec.writeValue(message.id, out);
        Uint32Codec.writeValue(message.code, out);
        StringCodec.writeUtf8Value(message.message, out);
        StringCodec.writeUtf8Value(message.languageTag, out);
    }
}
