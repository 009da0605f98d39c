/*
 * Encodes the env channel request, whose payload is a variable name followed by its value, both as
 * UTF-8 strings. read and write keep that name-then-value order; reversing one side would silently
 * swap the two fields on a round trip.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestEnvCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        String name = StringCodec.readUtf8Value(in);
        String value = StringCodec.readUtf8Value(in);
        return new SshMsgChannelRequestEnv(recipientChannel, wantReply, name, value);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Only SshMsgChannelRequestEnv instances can be written here; any other class fails this
        // cast.
        SshMsgChannelRequestEnv message = (SshMsgChannelRequestEnv) value;

        StringCodec.writeUtf8Value(message.name, out);
        StringCodec.writeUtf8Value(message.value, out);
    }
}
