/*
 * Reads and writes the channel-open confirmation body as four uint32 fields: recipient channel,
 * sender channel, initial window size and maximum packet size, in the same order on both paths.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte      SSH_MSG_CHANNEL_OPEN_CONFIRMATION
 * uint32    recipient channel
 * uint32    sender channel
 * uint32    initial window size
 * uint32    maximum packet size
 */
public class SshMsgChannelOpenConfirmationCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        int senderChannel = Uint32Codec.readValue(in);
        // Only the window size is read into a long, matching the long parameter the message
        // constructor takes; the other three fields are read as int.
        long initialWindowSize = Uint32Codec.readLongValue(in);
        int maxPacketSize = Uint32Codec.readValue(in);
        return new SshMsgChannelOpenConfirmation(recipientChannel, senderChannel, initialWindowSize, maxPacketSize);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // The cast throws ClassCastException for any other Message type.
        SshMsgChannelOpenConfirmation message = (SshMsgChannelOpenConfirmation) value;
        // The write order must mirror read exactly, since the fields carry no tags and are told
        // apart only by position.
        Uint32Codec.writeValue(message.recipientChannel, out);
        Uint32Codec.writeValue(message.senderChannel, out);
        Uint32Codec.writeValue(message.initialWindowSize, out);
        Uint32Codec.writeValue(message.maxPacketSize, out);
    }

}
