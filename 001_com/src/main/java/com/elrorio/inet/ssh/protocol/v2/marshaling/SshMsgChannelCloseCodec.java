/*
 * Reads and writes the channel-close body, which is only the recipient channel as a uint32; this
 * codec reads and writes no message-type byte.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelClose;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte      SSH_MSG_CHANNEL_CLOSE
 * uint32    recipient channel
 */
public class SshMsgChannelCloseCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        return new SshMsgChannelClose(recipientChannel);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // The cast throws ClassCastException if any other Message type is passed, before anything
        // is written.
        SshMsgChannelClose message = (SshMsgChannelClose) value;
        Uint32Codec.writeValue(message.recipientChannel, out);
    }

}
