/*
 * Reads and writes the body of a data response: a uint32 request id, then the file bytes as a
 * single length-prefixed string.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpData;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpDataCodec implements DataCodec<Message> {

    /**
     * The data string can be empty; that gives a zero-length array, not null.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] data = StringCodec.readValue(in);
        return new SshFxpData(id, data);
    }

    /**
     * Throws ClassCastException for any other message type. The write order matches read.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpData message = (SshFxpData) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.data, out);
    }

}
