/*
 * Encodes the subsystem channel request, whose payload is a single UTF-8 subsystem name. The
 * recipient channel and want-reply flag arrive from the dispatcher and go straight into the
 * message.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestSubsystemCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        String subsystemName = StringCodec.readUtf8Value(in);
        return new SshMsgChannelRequestSubsystem(recipientChannel, wantReply, subsystemName);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Fails with ClassCastException for any other request class, so the dispatcher must map
        // only SshMsgChannelRequestSubsystem to this codec.
        SshMsgChannelRequestSubsystem message = (SshMsgChannelRequestSubsystem) value;

        StringCodec.writeUtf8Value(message.subsystemName, out);
    }
}
