/*
 * Reads and writes the authentication method response as exactly two bytes: a version byte that
 * must be 5, then the method.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthenticationMethodResponseCodec extends BaseCodec {
    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        // The mask maps a byte such as 0xFF to 255 rather than -1, keeping the method in 0..255.
        int method = ByteCodec.readValue(in) & 0xFF;
        return new AuthenticationMethodResponse(method);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        AuthenticationMethodResponse message = (AuthenticationMethodResponse) value;
        ByteCodec.writeValue((byte) VERSION, out);
        ByteCodec.writeValue((byte) message.method, out);
    }
}
