/*
 * Reads and writes the body of a close request: a uint32 request id, then the handle as a
 * length-prefixed byte string.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpClose;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpCloseCodec implements DataCodec<Message> {

    /**
     * The handle is kept as raw bytes and is not decoded as text.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        return new SshFxpClose(id, handle);
    }

    /**
     * The cast fails with ClassCastException for any other message. Fields are written in the
     * order read expects.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpClose message = (SshFxpClose) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
    }

}
