/*
 * Encodes the exec channel request, whose payload is a single UTF-8 command string placed after
 * the header that SshMsgChannelRequestCodec writes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestExecCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        String command = StringCodec.readUtf8Value(in);
        return new SshMsgChannelRequestExec(recipientChannel, wantReply, command);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // The dispatcher chooses this codec by message class, so this cast holds only while
        // SshMsgChannelRequestExec is the class registered with this codec's entry.
        SshMsgChannelRequestExec message = (SshMsgChannelRequestExec) value;

        StringCodec.writeUtf8Value(message.command, out);
    }
}
