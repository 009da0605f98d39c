/*
 * Encodes and decodes the body of a SOCKS4 CONNECT request, the part after the version and command
 * bytes. It holds the big-endian destination port, the four-byte IPv4 address and a
 * zero-terminated ASCII user id. Write emits the fields in the same order that read consumes them.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;

public class ConnectRequestCodec implements DataCodec<Message> {
    public Message read(InputStream in) throws IOException {
        int port = ShortCodec.readBigEndianValue(in) & 0xFFFF;
        Inet4Address ip = InetAddressCodec.readValue(in);
        // An empty user id still takes one byte, the terminating zero.
        String userId = StringCodec.readValue(StandardCharsets.US_ASCII, in);
        return new ConnectRequest(port, ip, userId);
    }

    public void write(Message value, OutputStream out) throws IOException {
        ConnectRequest message = (ConnectRequest) value;
        ShortCodec.writeBigEndianValue((short) message.port, out);
        InetAddressCodec.writeValue(message.ip, out);
        StringCodec.writeValue(message.userId, StandardCharsets.US_ASCII, out);
    }
}
