/*
 * Encodes the window-adjust message: a uint32 recipient channel followed by a uint32 count of
 * bytes to add to the window.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelWindowAdjustCodec implements DataCodec<Message> {
    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        // Held in a long rather than an int, which can represent a count such as 3,000,000,000
        // that exceeds Integer.MAX_VALUE. write hands that same long back to Uint32Codec.
        long bytesToAdd = Uint32Codec.readLongValue(in);
        return new SshMsgChannelWindowAdjust(recipientChannel, bytesToAdd);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelWindowAdjust message = (SshMsgChannelWindowAdjust) value;
        Uint32Codec.writeValue(message.recipientChannel, out);
        Uint32Codec.writeValue(message.bytesToAdd, out);
    }
}
