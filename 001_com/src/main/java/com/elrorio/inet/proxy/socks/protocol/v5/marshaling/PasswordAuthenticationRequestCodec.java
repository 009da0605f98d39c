/*
 * Reads and writes the username and password request. The format is a version byte that must be 1,
 * then username and password, each as a UTF-8 string through ByteStringCodec. Read and write
 * handle the strings in the same order, username first.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.PasswordAuthenticationRequest;
import com.elrorio.util.io.primitive.ByteCodec;
import com.elrorio.util.io.primitive.ByteStringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PasswordAuthenticationRequestCodec extends BaseAuthenticationCodec {
    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF; assertVersionSupported(version);
        String username = ByteStringCodec.readValue(StandardCharsets.UTF_8, in);
        String password = ByteStringCodec.readValue(StandardCharsets.UTF_8, in);

        return new PasswordAuthenticationRequest(username, password);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        PasswordAuthenticationRequest message = (PasswordAuthenticationRequest) value;
        // VERSION here is 1, from BaseAuthenticationCodec, not the 5 the main codecs use.
        ByteCodec.writeValue((byte) VERSION, out);
        ByteStringCodec.writeValue(message.username, StandardCharsets.UTF_8, out);
        ByteStringCodec.writeValue(message.password, StandardCharsets.UTF_8, out);
    }
}
