/*
 * Marshals a status reply as a 32-bit request id, a 32-bit status code, a UTF-8 message text and a
 * UTF-8 language tag, in that fixed order.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpStatus;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatusCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        // The status code is a second uint32, read directly after the request id and before any
        // string.
        int code = Uint32Codec.readValue(in);
        String message = StringCodec.readUtf8Value(in);
        // The language tag is the final field, read after the text.
        String languageTag = StringCodec.readUtf8Value(in);
        return new SshFxpStatus(id, code, message, languageTag);
    }

    public void write(Message value, OutputStream out) throws IOException {
        SshFxpStatus message = (SshFxpStatus) value;
        Uint32Codec.writeValue(message.id, out);
        Uint32Codec.writeValue(message.code, out);
        // Here message.message is the text field of the status object, which is held in the local
        // variable also named message.
        StringCodec.writeUtf8Value(message.message, out);
        StringCodec.writeUtf8Value(message.languageTag, out);
    }

}
