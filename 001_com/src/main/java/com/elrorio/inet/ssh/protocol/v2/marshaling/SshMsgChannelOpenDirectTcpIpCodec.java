/*
 * Decodes and encodes the type-specific tail of a direct TCP/IP channel-open message, plugged into
 * SshMsgChannelOpenCodec as a TypeCodec. The caller has already read the shared header fields and
 * passes them into read. This class handles only the target host, target port, originator address
 * and originator port, in that fixed order on both sides.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpenDirectTcpIpCodec implements SshMsgChannelOpenCodec.TypeCodec {
    @Override
    public SshMsgChannelOpen read(InputStream in, int senderChannel, long initialWindowSize, int maxPacketSize) throws IOException {
        // The field order here must match write below, because the fields carry no tags and are
        // told apart only by position.
        String host = StringCodec.readUsAsciiValue(in);
        int port = Uint32Codec.readValue(in);
        String originatorAddress = StringCodec.readUsAsciiValue(in);
        int originatorPort = Uint32Codec.readValue(in);

        return new SshMsgChannelOpenDirectTcpIp(senderChannel, initialWindowSize, maxPacketSize,
                host, port, originatorAddress, originatorPort);
    }

    @Override
    public void write(SshMsgChannelOpen value, OutputStream out) throws IOException {
        // A message of any other SshMsgChannelOpen subtype fails this cast with
        // ClassCastException.
        SshMsgChannelOpenDirectTcpIp message = (SshMsgChannelOpenDirectTcpIp) value;

        StringCodec.writeUsAsciiValue(message.host, out);
        Uint32Codec.writeValue(message.port, out);
        StringCodec.writeUsAsciiValue(message.originatorAddress, out);
        Uint32Codec.writeValue(message.originatorPort, out);
    }
}
