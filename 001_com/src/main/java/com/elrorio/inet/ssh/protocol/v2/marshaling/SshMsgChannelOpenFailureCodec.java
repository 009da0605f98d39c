/*
 * Reads and writes the whole body of a channel-open failure message: the recipient channel and
 * reason code as uint32 values, a human-readable description as UTF-8, and a language tag as
 * US-ASCII. Unlike the channel-open TypeCodecs, it handles every field itself through the plain
 * DataCodec interface, with no header supplied by a caller.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpenFailureCodec implements DataCodec<Message> {
    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        int reasonCode = Uint32Codec.readValue(in);
        // The description and the language tag use different charsets. The StringCodec calls here
        // and in write must stay paired field for field, or non-ASCII descriptions will not
        // survive a round trip.
        String description = StringCodec.readUtf8Value(in);
        String languageTag = StringCodec.readUsAsciiValue(in);
        return new SshMsgChannelOpenFailure(recipientChannel, reasonCode, description, languageTag);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelOpenFailure message = (SshMsgChannelOpenFailure) value;

        Uint32Codec.writeValue(message.recipientChannel, out);
        Uint32Codec.writeValue(message.reasonCode, out);
        StringCodec.writeUtf8Value(message.description, out);
        StringCodec.writeUsAsciiValue(message.languageTag, out);
    }
}
