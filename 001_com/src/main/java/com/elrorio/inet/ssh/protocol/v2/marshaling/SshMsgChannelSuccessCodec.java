/*
 * Encodes the channel success message as a plain DataCodec, reading and writing only its recipient
 * channel as a uint32; no dispatcher header precedes it.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelSuccess;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelSuccessCodec implements DataCodec<Message> {
    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        return new SshMsgChannelSuccess(recipientChannel);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // A message of another type routed here fails this cast with ClassCastException.
        SshMsgChannelSuccess message = (SshMsgChannelSuccess) value;
        Uint32Codec.writeValue(message.recipientChannel, out);
    }
}
