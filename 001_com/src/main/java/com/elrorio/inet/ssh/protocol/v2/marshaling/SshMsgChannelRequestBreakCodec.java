/*
 * Encodes the break channel request, whose only type-specific field is the break length, a uint32
 * read into an int and written back as is. The recipient channel, request type and want-reply flag
 * are handled by SshMsgChannelRequestCodec before this codec runs.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequestBreakCodec implements SshMsgChannelRequestCodec.RequestCodec {
    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        int breakLengthMillis = Uint32Codec.readValue(in);
        return new SshMsgChannelRequestBreak(recipientChannel, wantReply, breakLengthMillis);
    }

    @Override
    public void write(SshMsgChannelRequest value, OutputStream out) throws IOException {
        // Any other request class fails this cast; the dispatcher routes here only the classes
        // registered with this codec's entry.
        SshMsgChannelRequestBreak message = (SshMsgChannelRequestBreak) value;

        Uint32Codec.writeValue(message.breakLengthMillis, out);
    }
}
