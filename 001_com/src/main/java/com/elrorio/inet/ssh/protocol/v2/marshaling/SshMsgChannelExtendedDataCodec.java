/*
 * Reads and writes extended channel data: recipient channel and data type code as uint32 values,
 * then the data as an SSH string, in that fixed order on both paths.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * byte      SSH_MSG_CHANNEL_EXTENDED_DATA
 * uint32    recipient channel
 * uint32    data_type_code
 * string    data
 */
public class SshMsgChannelExtendedDataCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        int recipientChannel = Uint32Codec.readValue(in);
        // The type code is read as a plain int and checked against nothing, so every code is
        // accepted.
        int dataTypeCode = Uint32Codec.readValue(in);
        byte[] data = StringCodec.readValue(in);
        return new SshMsgChannelExtendedData(recipientChannel, dataTypeCode, data);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgChannelExtendedData message = (SshMsgChannelExtendedData) value;
        Uint32Codec.writeValue(message.recipientChannel, out);
        Uint32Codec.writeValue(message.dataTypeCode, out);
        // As in plain channel data, only the offset/length slice of the message's array is
        // written.
        StringCodec.writeValue(message.data, message.offset, message.length, out);
    }

}
