/*
 * Reads and writes an init message whose only field is a version number as an unsigned 32-bit
 * value; unlike the other codecs here, it has no request id.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpInit;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpInitCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshFxpInit(Uint32Codec.readValue(in));
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        // The cast throws ClassCastException if a different Message subtype is passed in.
        SshFxpInit message = (SshFxpInit) value;
        Uint32Codec.writeValue(message.version, out);
    }
}
