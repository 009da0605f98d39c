/*
 * Reads and writes the list of offered authentication methods. The format is a version byte that
 * must be 5, a count byte, then one byte per method, and read and write follow the same order.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.AuthenticationMethodRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.primitive.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthenticationMethodRequestCodec extends BaseCodec {
    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        // The count is unsigned, 0..255, and a count of zero yields an empty methods array.
        int length = ByteCodec.readValue(in) & 0xFF;
        int[] methods = new int[length];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = ByteCodec.readValue(in) & 0xFF;
        }
        return new AuthenticationMethodRequest(methods);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        AuthenticationMethodRequest message = (AuthenticationMethodRequest) value;
        ByteCodec.writeValue((byte) VERSION, out);
        // The count takes one byte, so methods must hold at most 255 entries for the count to
        // match the entries written after it.
        ByteCodec.writeValue((byte) message.methods.length, out);
        for (int i = 0; i < message.methods.length; i++) {
            ByteCodec.writeValue((byte) message.methods[i], out);
        }
    }
}
