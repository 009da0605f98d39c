/*
 * Encodes the signal channel request, whose payload is a single UTF-8 signal name.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestSignalCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        String signalName = StringCodec.readUtf8Value(in);
        // The dispatcher reads wantReply from the header, but it is not passed on here, so the
        // built message does not carry the flag that was received.
        return new SshMsgChannelRequestSignal(recipientChannel, signalName);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Any other request class fails this cast.
        SshMsgChannelRequestSignal message = (SshMsgChannelRequestSignal) value;
        StringCodec.writeUtf8Value(message.signalName, out);
    }
}
