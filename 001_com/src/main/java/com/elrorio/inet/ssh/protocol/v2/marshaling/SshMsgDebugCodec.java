/*
 * Encodes the debug message: an always-display flag, a UTF-8 message text and a US-ASCII language
 * tag, handled in the same order by read and write. It is a standalone DataCodec and, unlike the
 * channel codecs around it, carries no channel number.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgDebugCodec implements DataCodec<Message> {
    @Override
    public Message read(InputStream in) throws IOException {
        boolean alwaysDisplay = BooleanCodec.readValue(in);
        String message = StringCodec.readUtf8Value(in);
        String languageTag = StringCodec.readUsAsciiValue(in);
        return new SshMsgDebug(alwaysDisplay, message, languageTag);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // A value that is not an SshMsgDebug fails this cast before anything is written to out.
        SshMsgDebug message = (SshMsgDebug) value;

        BooleanCodec.writeValue(message.alwaysDisplay, out);
        StringCodec.writeUtf8Value(message.message, out);
        StringCodec.writeUsAsciiValue(message.languageTag, out);
    }
}
