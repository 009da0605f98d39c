/*
 * Encodes the exit-status channel request, whose payload is a single uint32 exit status.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestExitStatusCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        int exitStatus = Uint32Codec.readValue(in);
        // The wantReply value from the header is not passed to this constructor. The flag that the
        // dispatcher writes back is whatever SshMsgChannelRequestExitStatus itself holds, not the
        // value that was received.
        return new SshMsgChannelRequestExitStatus(recipientChannel, exitStatus);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        SshMsgChannelRequestExitStatus message = (SshMsgChannelRequestExitStatus) value;

        Uint32Codec.writeValue(message.exitStatus, out);
    }
}
