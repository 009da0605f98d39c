package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationResponse;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the two-byte password authentication reply: a version byte that must be 1, then
 * a status byte.
 */
public class PasswordAuthenticationResponseCodec extends BaseAuthenticationCodec {
    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        // The status is masked to 0..255 and stored as an int without interpretation, so any value
        // in that range is accepted.
        int statusCode = ByteCodec.readValue(in) & 0xFF;
        return new PasswordAuthenticationResponse(statusCode);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        PasswordAuthenticationResponse message = (PasswordAuthenticationResponse) value;
        ByteCodec.writeValue((byte) VERSION, out);
        ByteCodec.writeValue((byte) message.statusCode, out);
    }
}
