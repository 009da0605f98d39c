/*
 * Encodes the shell channel request, which has no payload beyond the common header.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestShellCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // Consumes no bytes from in, matching write, which emits nothing; the message is built
        // from recipientChannel and wantReply alone.
        return new SshMsgChannelRequestShell(recipientChannel, wantReply);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Nothing to write
    }
}
