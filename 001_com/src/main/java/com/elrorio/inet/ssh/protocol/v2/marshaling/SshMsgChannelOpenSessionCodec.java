/*
 * Handles the session variant of channel open, which carries no fields beyond the shared header
 * that the dispatching codec reads.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpenSessionCodec implements SshMsgChannelOpenCodec.TypeCodec {
    @Override
    public SshMsgChannelOpen read(InputStream in, int senderChannel, long initialWindowSize, int maxPacketSize) throws IOException {
        // Reads nothing from in, so the stream is left where the header ended; the message is
        // built from the header values alone.
        return new SshMsgChannelOpenSession(senderChannel, initialWindowSize, maxPacketSize);
    }

    @Override
    public void write(SshMsgChannelOpen value, OutputStream out) throws IOException {
        // Nothing to write
    }
}
