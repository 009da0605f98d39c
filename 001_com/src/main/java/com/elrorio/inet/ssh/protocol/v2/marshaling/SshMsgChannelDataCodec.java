/*
 * Reads and writes channel data: the recipient channel as a uint32, then the data as an SSH
 * string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte      SSH_MSG_CHANNEL_DATA
 * uint32    recipient channel
 * string    data
 */
public class SshMsgChannelDataCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        byte[] data = StringCodec.readValue(in);
        return new SshMsgChannelData(recipientChannel, data);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelData message = (SshMsgChannelData) value;
        Uint32Codec.writeValue(message.recipientChannel, out);
        // Only length bytes starting at offset are written, so the message may refer to a slice of
        // a larger array; reading builds the message from the whole array StringCodec returns.
        StringCodec.writeValue(message.data, message.offset, message.length, out);
    }

}
