/*
 * Encodes and decodes the unimplemented message, whose body is one 32-bit unsigned integer holding
 * a packet sequence number. read and write use the same integer codec in mirror image, so a value
 * written this way is read back unchanged.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUnimplemented;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUnimplementedCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int packetSequenceNumber = Uint32Codec.readValue(in);

        return new SshMsgUnimplemented(packetSequenceNumber);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUnimplemented message = (SshMsgUnimplemented) value;

        Uint32Codec.writeValue(message.packetSequenceNumber, out);
    }

}
